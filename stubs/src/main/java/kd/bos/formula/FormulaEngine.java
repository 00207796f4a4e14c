// Stand-in for the host platform's formula engine: reads an Excel-style formula (numbers, "text",
// variables, function calls, parentheses, + - * / ^ & % and the comparisons; a leading "=" is allowed),
// names its variables and evaluates it: the functions SUM, MIN, MAX, AVG/AVERAGE, COUNT, ROUND, ABS, IF,
// AND, OR, NOT, CONCAT/CONCATENATE, SUBSTR, TODAY, NOW, YEAR, MONTH, DAY and TEXT(value, "yyyy-MM-dd").
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.formula.excel.FormulaException;

public final class FormulaEngine {

    private final String text;
    private final List<String> tokens = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();
    private final Set<String> variables = new LinkedHashSet<>();
    private final Map<String, Object> values;
    private int next;

    private FormulaEngine(String text, Map<String, Object> values) {
        this.text = text;
        this.values = values;
    }

    /** The variables of a formula, each once, in the order they appear; a malformed formula throws. */
    public static String[] extractVariables(String formula) {
        FormulaEngine engine = new FormulaEngine(formula == null ? "" : formula, null);
        engine.read();
        return engine.variables.toArray(new String[0]);
    }

    /** The value of a formula without variables: a BigDecimal, String, Boolean or Date. */
    public static Object execExcelFormula(String formula) {
        return execExcelFormula(formula, new HashMap<>());
    }

    /** The value of a formula, its variables taken from the map. */
    public static Object execExcelFormula(String formula, Map<String, Object> values) {
        String text = formula == null ? "" : formula.trim();
        return new FormulaEngine(text.startsWith("=") ? text.substring(1) : text, values).read();
    }

    private Object read() {
        tokenize();
        if (tokens.isEmpty()) {
            throw new FormulaException("公式为空");
        }
        Object value = comparison();
        if (next < tokens.size()) {
            throw unexpected();
        }
        return value;
    }

    private void tokenize() {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (Character.isDigit(c) || c == '.' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))) {
                while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || "_.$".indexOf(text.charAt(i)) >= 0)) {
                    i++;
                }
            } else if (c == '"') {
                i = text.indexOf('"', i + 1);
                if (i < 0) {
                    throw new FormulaException("公式语法错误：第" + (start + 1) + "个字符起的文本缺少结束引号");
                }
                i++;
            } else if ((c == '<' || c == '>') && i + 1 < text.length() && (text.charAt(i + 1) == '=' || c == '<' && text.charAt(i + 1) == '>')) {
                i += 2;
            } else if ("+-*/^&%=<>(),".indexOf(c) >= 0) {
                i++;
            } else {
                throw new FormulaException("公式语法错误：第" + (i + 1) + "个字符“" + c + "”无法识别");
            }
            tokens.add(text.substring(start, i));
            positions.add(start);
        }
    }

    private String peek() {
        return next < tokens.size() ? tokens.get(next) : null;
    }

    private boolean accept(String... options) {
        String token = peek();
        for (String option : options) {
            if (option.equals(token)) {
                next++;
                return true;
            }
        }
        return false;
    }

    private FormulaException unexpected() {
        if (next >= tokens.size()) {
            return new FormulaException("公式语法错误：公式“" + text.trim() + "”不完整");
        }
        return new FormulaException("公式语法错误：第" + (positions.get(next) + 1) + "个字符处不应是“" + tokens.get(next) + "”");
    }

    private Object comparison() {
        return binary(0);
    }

    private static final String[][] LEVELS = {{"=", "<>", "<", ">", "<=", ">="}, {"&"}, {"+", "-"}, {"*", "/"}, {"^"}};

    private Object binary(int level) {
        if (level == LEVELS.length) {
            return unary();
        }
        Object value = binary(level + 1);
        String operator = peek();
        while (accept(LEVELS[level])) {
            value = operate(operator, value, binary(level + 1));
            operator = peek();
        }
        return value;
    }

    private Object operate(String operator, Object left, Object right) {
        if (values == null) {
            return BigDecimal.ONE;
        }
        switch (operator) {
            case "&":
                return text(left) + text(right);
            case "+":
                return number(left).add(number(right));
            case "-":
                return number(left).subtract(number(right));
            case "*":
                return number(left).multiply(number(right));
            case "/":
                if (number(right).signum() == 0) {
                    throw new FormulaException("公式计算错误：除数为零");
                }
                return number(left).divide(number(right), 10, RoundingMode.HALF_UP).stripTrailingZeros();
            case "^":
                return number(left).pow(number(right).intValue());
            default:
                int cmp = left instanceof BigDecimal && right instanceof BigDecimal ? ((BigDecimal) left).compareTo((BigDecimal) right)
                        : text(left).compareTo(text(right));
                return "=".equals(operator) ? cmp == 0 : "<>".equals(operator) ? cmp != 0 : "<".equals(operator) ? cmp < 0
                        : ">".equals(operator) ? cmp > 0 : "<=".equals(operator) ? cmp <= 0 : cmp >= 0;
        }
    }

    private Object unary() {
        if (accept("-")) {
            return values == null ? unary() : number(unary()).negate();
        }
        if (accept("+")) {
            return unary();
        }
        Object value = primary();
        if (accept("%") && values != null) {
            value = number(value).divide(new BigDecimal(100));
        }
        return value;
    }

    private Object primary() {
        String token = peek();
        if (token == null) {
            throw unexpected();
        }
        char c = token.charAt(0);
        if (accept("(")) {
            Object value = comparison();
            if (!accept(")")) {
                throw unexpected();
            }
            return value;
        } else if (Character.isDigit(c) || c == '.') {
            if (token.indexOf('.') != token.lastIndexOf('.')) {
                throw unexpected();
            }
            next++;
            return new BigDecimal(token);
        } else if (c == '"') {
            next++;
            return token.substring(1, token.length() - 1);
        } else if (Character.isLetter(c) || c == '_' || c == '$') {
            next++;
            if (accept("(")) {
                List<Object> args = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        args.add(comparison());
                    } while (accept(","));
                    if (!accept(")")) {
                        throw unexpected();
                    }
                }
                return values == null ? BigDecimal.ONE : call(token, args);
            } else if ("TRUE".equalsIgnoreCase(token) || "FALSE".equalsIgnoreCase(token)) {
                return Boolean.valueOf(token);
            }
            variables.add(token);
            if (values == null) {
                return BigDecimal.ONE;
            }
            if (!values.containsKey(token)) {
                throw new FormulaException("公式计算错误：变量“" + token + "”没有值");
            }
            Object value = values.get(token);
            return value instanceof Number ? new BigDecimal(value.toString()) : value;
        }
        throw unexpected();
    }

    private static Object call(String name, List<Object> args) {
        switch (name.toUpperCase()) {
            case "SUM":
                return numbers(args).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            case "MIN":
                return numbers(args).stream().reduce(BigDecimal::min).orElse(BigDecimal.ZERO);
            case "MAX":
                return numbers(args).stream().reduce(BigDecimal::max).orElse(BigDecimal.ZERO);
            case "AVG":
            case "AVERAGE":
                List<BigDecimal> all = numbers(args);
                return all.isEmpty() ? BigDecimal.ZERO : all.stream().reduce(BigDecimal.ZERO, BigDecimal::add)
                        .divide(new BigDecimal(all.size()), 10, RoundingMode.HALF_UP).stripTrailingZeros();
            case "ROUND":
                return number(arg(args, 0)).setScale(args.size() > 1 ? number(args.get(1)).intValue() : 0, RoundingMode.HALF_UP);
            case "ABS":
                return number(arg(args, 0)).abs();
            case "IF":
                return truth(arg(args, 0)) ? arg(args, 1) : args.size() > 2 ? args.get(2) : Boolean.FALSE;
            case "AND":
                return args.stream().allMatch(FormulaEngine::truth);
            case "OR":
                return args.stream().anyMatch(FormulaEngine::truth);
            case "NOT":
                return !truth(arg(args, 0));
            case "COUNT":
                return new BigDecimal(args.size());
            case "SUBSTR":
                String whole = text(arg(args, 0));
                int from = Math.max(0, Math.min(whole.length(), number(arg(args, 1)).intValue() - 1));
                return whole.substring(from, args.size() > 2 ? Math.min(whole.length(), from + number(args.get(2)).intValue()) : whole.length());
            case "CONCAT":
            case "CONCATENATE":
                StringBuilder joined = new StringBuilder();
                args.forEach(a -> joined.append(text(a)));
                return joined.toString();
            case "TODAY":
                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);
                return today.getTime();
            case "NOW":
                return new Date();
            case "YEAR":
            case "MONTH":
            case "DAY":
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date(arg(args, 0)));
                int field = "YEAR".equalsIgnoreCase(name) ? Calendar.YEAR : "MONTH".equalsIgnoreCase(name) ? Calendar.MONTH : Calendar.DAY_OF_MONTH;
                return new BigDecimal(calendar.get(field) + (field == Calendar.MONTH ? 1 : 0));
            case "TEXT":
                Object value = arg(args, 0);
                return value instanceof Date ? new SimpleDateFormat(text(arg(args, 1))).format((Date) value) : text(value);
            default:
                throw new FormulaException("公式计算错误：未知函数“" + name + "”");
        }
    }

    private static Object arg(List<Object> args, int index) {
        if (args.size() <= index) {
            throw new FormulaException("公式计算错误：缺少第" + (index + 1) + "个参数");
        }
        return args.get(index);
    }

    private static List<BigDecimal> numbers(List<Object> args) {
        List<BigDecimal> numbers = new ArrayList<>();
        for (Object arg : args) {
            numbers.add(number(arg));
        }
        return numbers;
    }

    private static boolean truth(Object value) {
        return value instanceof Boolean ? (Boolean) value : value instanceof BigDecimal && ((BigDecimal) value).signum() != 0;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new FormulaException("公式计算错误：“" + value + "”不是数值");
        }
    }

    private static Date date(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        throw new FormulaException("公式计算错误：“" + value + "”不是日期");
    }

    private static String text(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value == null ? "" : value.toString();
    }
}
