/*
 * Checks whether trimmed text parses as a BigDecimal: signed integers, decimals and exponent forms
 * pass, while null or blank text fails.
 */
package kd.mmc.phm.common.util;

import java.math.BigDecimal;

/**
 * 计算工具
 */
public class CalculationUtils {

    private CalculationUtils() {
    }

    /** 是否为数值（整数或小数，可带符号） */
    public static boolean isNumeric(String str) {
        if (str == null || str.trim().isEmpty()) {
            return false;
        }
        try {
            new BigDecimal(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
