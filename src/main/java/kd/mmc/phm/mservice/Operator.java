/*
 * Maps a formula node's name to an aggregate operator and folds a list of decimals with it. of()
 * trims and lower-cases the name with the root locale, then returns the first constant whose alias
 * list contains it, so "SUM", " Sum " and "+" all resolve to SUM; an unknown name raises a
 * business exception that quotes the owner and the raw name.
 */
package kd.mmc.phm.mservice;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kd.bos.exception.KDBizException;

/**
 * 公式特征值的算子，按节点名称（符号、英文或中文名）识别：和、差、积、商、平均值、最大值、最小值、计数
 */
enum Operator {
    SUM("+", "sum", "add", "求和", "加"),
    SUBTRACT("-", "sub", "subtract", "minus", "减"),
    MULTIPLY("*", "mul", "multiply", "product", "乘"),
    DIVIDE("/", "div", "divide", "除"),
    AVG("avg", "average", "平均值"),
    MAX("max", "最大值"),
    MIN("min", "最小值"),
    COUNT("count", "计数");

    private final List<String> names;

    Operator(String... names) {
        this.names = Arrays.asList(names);
    }

    static Operator of(String name, String owner) {
        // A null name becomes an empty key, which no alias matches, so it always ends in the
        // exception.
        String key = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        for (Operator operator : values()) {
            if (operator.names.contains(key)) {
                return operator;
            }
        }
        throw new KDBizException(String.format("特征值[%s]公式的算子[%s]不支持", owner, name));
    }

    /**
     * The fold runs left to right from the first value: SUBTRACT on [10, 3, 2] gives 5, and AVG on
     * [1, 2] sums to 3, then divides by 2 to 1.5. COUNT returns the size even for an empty list,
     * while every other operator returns null when the list is empty.
     */
    BigDecimal apply(List<BigDecimal> values) {
        if (this == COUNT) {
            return BigDecimal.valueOf(values.size());
        }
        if (values.isEmpty()) {
            return null;
        }
        BigDecimal result = values.get(0);
        for (BigDecimal value : values.subList(1, values.size())) {
            switch (this) {
                case SUM:
                case AVG:
                    result = result.add(value);
                    break;
                case SUBTRACT:
                    result = result.subtract(value);
                    break;
                case MULTIPLY:
                    result = result.multiply(value);
                    break;
                case DIVIDE:
                    // Only later values are checked as divisors, so a zero first value just yields
                    // zero.
                    if (value.signum() == 0) {
                        throw new KDBizException("公式除数为零");
                    }
                    result = result.divide(value, MathContext.DECIMAL64);
                    break;
                case MAX:
                    result = result.max(value);
                    break;
                // Only MIN reaches this branch, because COUNT has already returned above.
                default:
                    result = result.min(value);
                    break;
            }
        }
        return this == AVG ? result.divide(BigDecimal.valueOf(values.size()), MathContext.DECIMAL64) : result;
    }
}
