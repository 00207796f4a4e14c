package kd.mmc.phm.common.util.datatemp;

import kd.mmc.phm.common.util.CalculationUtils;

/**
 * 公式校验的工具
 */
public class FormulaValiditionUtils {

    private FormulaValiditionUtils() {
    }

    /** Whether the text is a number, also when written as a "string": 12, -0.5, "12". */
    public static boolean isNumber(String text) {
        // null is not a number; unquote would throw on it.
        if (text == null) {
            return false;
        }
        return CalculationUtils.isNumeric(unquote(text));
    }

    /** The trimmed text, without the quotes when written as a "string". */
    public static String unquote(String text) {
        String value = text.trim();
        // The length check leaves a lone quote as it is. A quoted " 12 " becomes 12, and only one
        // pair of quotes is removed.
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        return value;
    }
}
