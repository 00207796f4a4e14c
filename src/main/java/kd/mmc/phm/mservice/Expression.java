package kd.mmc.phm.mservice;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;
import java.util.function.Function;

import kd.bos.exception.KDBizException;

/**
 * 四则运算表达式求值：数字、变量（@名称）、+ - * /、括号；变量值为空时结果为空
 */
class Expression {

    private final String text;
    private final Function<String, Object> variables;
    private int pos;

    private Expression(String text, Function<String, Object> variables) {
        this.text = text;
        this.variables = variables;
    }

    static BigDecimal evaluate(String text, Map<String, ?> variables) {
        Expression expression = new Expression(text, variables::get);
        BigDecimal value = expression.sum();
        expression.skipBlanks();
        if (expression.pos < text.length()) {
            throw expression.error();
        }
        return value;
    }

    private BigDecimal sum() {
        BigDecimal value = product();
        for (char op = next(); op == '+' || op == '-'; op = next()) {
            pos++;
            BigDecimal right = product();
            value = value == null || right == null ? null : op == '+' ? value.add(right) : value.subtract(right);
        }
        return value;
    }

    private BigDecimal product() {
        BigDecimal value = factor();
        for (char op = next(); op == '*' || op == '/'; op = next()) {
            pos++;
            BigDecimal right = factor();
            if (value == null || right == null) {
                value = null;
            } else if (op == '*') {
                value = value.multiply(right);
            } else if (right.signum() == 0) {
                throw new KDBizException(String.format("公式[%s]除数为零", text));
            } else {
                value = value.divide(right, MathContext.DECIMAL64);
            }
        }
        return value;
    }

    private BigDecimal factor() {
        char c = next();
        if (c == '-') {
            pos++;
            BigDecimal value = factor();
            return value == null ? null : value.negate();
        }
        if (c == '(') {
            pos++;
            BigDecimal value = sum();
            if (next() != ')') {
                throw error();
            }
            pos++;
            return value;
        }
        int start = c == '@' ? ++pos : pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_.".indexOf(text.charAt(pos)) >= 0)) {
            pos++;
        }
        String token = text.substring(start, pos);
        if (token.isEmpty()) {
            throw error();
        }
        if (c != '@') {
            try {
                return new BigDecimal(token);
            } catch (NumberFormatException e) {
                throw error();
            }
        }
        Object value = variables.apply(token);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new KDBizException(String.format("公式[%s]中[%s]的值[%s]不是数值", text, token, value));
        }
    }

    private char next() {
        skipBlanks();
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void skipBlanks() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private KDBizException error() {
        return new KDBizException(String.format("公式[%s]第%d个字符处有误", text, pos + 1));
    }
}
