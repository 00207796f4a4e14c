// Stand-in for the host platform's conversion-rule API: a formula as the formula dialog
// (botp_formula) returns it in JSON; the expression is its text.
package kd.bos.entity.botp;

public class CRFormula {

    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
