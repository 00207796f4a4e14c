// Stand-in for the host platform's formula engine: Excel-like formulas (a leading "=" is optional)
// of numbers, "strings", variables, + - * / ^ &, comparisons, parentheses and the functions SUM,
// MIN, MAX, AVG/AVERAGE, ROUND, ABS, IF, AND, OR, NOT, CONCATENATE, TODAY, NOW, YEAR, MONTH, DAY and
// TEXT(value, "yyyy-MM-dd"). A variable is a name of letters, digits, "_", "$", "." (not starting
// with a digit). A malformed formula gives FormulaException.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.formula.excel.FormulaException;

public class FormulaEngine {

    /** The variables a formula reads, in order of appearance. */
    public static String[] extractVariables(String formula) {
        Parser parser = new Parser(formula, null);
        parser.parse();
        return parser.variables.toArray(new String[0]);
    }

    /** The value of a formula without variables: a BigDecimal, String, Boolean or Date. */
    public static Object execExcelFormula(String formula) {
        return execExcelFormula(formula, new java.util.HashMap<>());
    }

    /** The value of a formula, its variables taken from the map. */
    public static Object execExcelFormula(String formula, Map<String, Object> variables) {
        return new Parser(formula, variables).parse();
    }

    private static final class Parser {

        private final String text;
        private final Map<String, Object> values;
        private final Set<String> variables = new LinkedHashSet<>();
        private int pos;

        Parser(String formula, Map<String, Object> values) {
            String trimmed = formula == null ? "" : formula.trim();
            this.text = trimmed.startsWith("=") ? trimmed.substring(1) : trimmed;
            this.values = values;
        }

        Object parse() {
            if (text.trim().isEmpty()) {
                throw new FormulaException("empty formula");
            }
            Object value = comparison();
            skip();
            if (pos < text.length()) {
                throw new FormulaException("unexpected '" + text.charAt(pos) + "' at " + (pos + 1) + " in " + text);
            }
            return value;
        }

        private void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean eat(String token) {
            skip();
            if (text.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        private Object comparison() {
            Object left = concat();
            String[] ops = {"<>", "<=", ">=", "=", "<", ">"};
            for (String op : ops) {
                if (eat(op)) {
                    Object right = concat();
                    int cmp = left instanceof BigDecimal && right instanceof BigDecimal ? ((BigDecimal) left).compareTo((BigDecimal) right)
                            : String.valueOf(left).compareTo(String.valueOf(right));
                    switch (op) {
                        case "<>":
                            return cmp != 0;
                        case "<=":
                            return cmp <= 0;
                        case ">=":
                            return cmp >= 0;
                        case "=":
                            return cmp == 0;
                        case "<":
                            return cmp < 0;
                        default:
                            return cmp > 0;
                    }
                }
            }
            return left;
        }

        private Object concat() {
            Object value = additive();
            while (eat("&")) {
                value = text(value) + text(additive());
            }
            return value;
        }

        private Object additive() {
            Object value = term();
            while (true) {
                if (eat("+")) {
                    value = number(value).add(number(term()));
                } else if (eat("-")) {
                    value = number(value).subtract(number(term()));
                } else {
                    return value;
                }
            }
        }

        private Object term() {
            Object value = unary();
            while (true) {
                if (eat("*")) {
                    value = number(value).multiply(number(unary()));
                } else if (eat("/")) {
                    BigDecimal divisor = number(unary());
                    if (divisor.signum() == 0) {
                        throw new FormulaException("division by zero in " + text);
                    }
                    value = number(value).divide(divisor, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                } else {
                    return value;
                }
            }
        }

        private Object unary() {
            if (eat("-")) {
                return number(unary()).negate();
            }
            eat("+");
            Object value = primary();
            while (eat("^")) {
                value = number(value).pow(number(primary()).intValue());
            }
            return value;
        }

        private Object primary() {
            skip();
            if (pos >= text.length()) {
                throw new FormulaException("formula ends too early: " + text);
            }
            char ch = text.charAt(pos);
            if (eat("(")) {
                Object value = comparison();
                expect(")");
                return value;
            }
            if (ch == '"') {
                int end = text.indexOf('"', pos + 1);
                if (end < 0) {
                    throw new FormulaException("unclosed string in " + text);
                }
                String value = text.substring(pos + 1, end);
                pos = end + 1;
                return value;
            }
            if (Character.isDigit(ch) || ch == '.') {
                int start = pos;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                return new BigDecimal(text.substring(start, pos));
            }
            if (Character.isLetter(ch) || ch == '_' || ch == '$') {
                int start = pos;
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_$.".indexOf(text.charAt(pos)) >= 0)) {
                    pos++;
                }
                String name = text.substring(start, pos);
                if (eat("(")) {
                    List<Object> args = new ArrayList<>();
                    if (!eat(")")) {
                        do {
                            args.add(comparison());
                        } while (eat(","));
                        expect(")");
                    }
                    return call(name, args);
                }
                if ("TRUE".equalsIgnoreCase(name) || "FALSE".equalsIgnoreCase(name)) {
                    return Boolean.valueOf(name);
                }
                variables.add(name);
                if (values == null) {
                    return BigDecimal.ONE;
                }
                if (!values.containsKey(name)) {
                    throw new FormulaException("unknown variable " + name);
                }
                Object value = values.get(name);
                return value instanceof Number ? new BigDecimal(value.toString()) : value;
            }
            throw new FormulaException("unexpected '" + ch + "' at " + (pos + 1) + " in " + text);
        }

        private void expect(String token) {
            if (!eat(token)) {
                throw new FormulaException("'" + token + "' expected at " + (pos + 1) + " in " + text);
            }
        }

        private Object call(String name, List<Object> args) {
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
                    return args.stream().allMatch(Parser::truth);
                case "OR":
                    return args.stream().anyMatch(Parser::truth);
                case "NOT":
                    return !truth(arg(args, 0));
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
                    throw new FormulaException("unknown function " + name);
            }
        }

        private static Object arg(List<Object> args, int index) {
            if (args.size() <= index) {
                throw new FormulaException("argument " + (index + 1) + " missing");
            }
            return args.get(index);
        }

        private static List<BigDecimal> numbers(List<Object> args) {
            List<BigDecimal> numbers = new ArrayList<>();
            for (Object arg : args) {
                if (arg instanceof List) {
                    for (Object item : (List<?>) arg) {
                        numbers.add(number(item));
                    }
                } else {
                    numbers.add(number(arg));
                }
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
                throw new FormulaException("not a number: " + value);
            }
        }

        private static Date date(Object value) {
            if (value instanceof Date) {
                return (Date) value;
            }
            throw new FormulaException("not a date: " + value);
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
}
