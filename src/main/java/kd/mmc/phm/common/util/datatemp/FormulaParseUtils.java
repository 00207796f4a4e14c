package kd.mmc.phm.common.util.datatemp;

import java.util.List;
import java.util.Set;

/**
 * 公式拆分：把表达式拆成操作数与操作符，如 "A_a+B_b*2" 拆为 A_a、+、B_b、*、2。
 */
public class FormulaParseUtils {

    private FormulaParseUtils() {
    }

    /**
     * Splits the expression at the operators into the list, in order; a "quoted" operand keeps its
     * operators inside. With trim, operands are trimmed and empty ones dropped.
     */
    public static void getFormulaList(String expression, List<String> formulaList, Set<String> operations, boolean trim) {
        StringBuilder operand = new StringBuilder();
        boolean quoted = false;
        // The quote flag flips before the operator check, so quote characters stay in the operand.
        // An unclosed quote keeps the rest of the text as one operand.
        for (char ch : expression.toCharArray()) {
            if (ch == '"') {
                quoted = !quoted;
            }
            // Only single characters match, so a longer entry in operations never splits anything.
            // "a+-b" gives a, +, -, b.
            if (!quoted && operations.contains(String.valueOf(ch))) {
                addOperand(formulaList, operand, trim);
                formulaList.add(String.valueOf(ch));
            } else {
                operand.append(ch);
            }
        }
        // The text after the last operator is the final operand.
        addOperand(formulaList, operand, trim);
    }

    private static void addOperand(List<String> formulaList, StringBuilder operand, boolean trim) {
        String value = trim ? operand.toString().trim() : operand.toString();
        if (!value.isEmpty()) {
            formulaList.add(value);
        }
        operand.setLength(0);
    }
}
