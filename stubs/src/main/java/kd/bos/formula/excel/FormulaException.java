// Stand-in for the host platform's formula engine: a formula that can't be read.
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FormulaException(String message) {
        super(message);
    }
}
