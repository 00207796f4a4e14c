// Stand-in for the host platform's formula engine: reads an Excel-style formula (numbers, "text",
// variables, function calls, parentheses, + - * / ^ & % and the comparisons) and names its variables.
package kd.bos.formula;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.formula.excel.FormulaException;

public final class FormulaEngine {

    private final String text;
    private final List<String> tokens = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();
    private final Set<String> variables = new LinkedHashSet<>();
    private int next;

    private FormulaEngine(String text) {
        this.text = text;
    }

    /** The variables of a formula, each once, in the order they appear; a malformed formula throws. */
    public static String[] extractVariables(String formula) {
        FormulaEngine engine = new FormulaEngine(formula == null ? "" : formula);
        engine.tokenize();
        if (engine.tokens.isEmpty()) {
            throw new FormulaException("公式为空");
        }
        engine.comparison();
        if (engine.next < engine.tokens.size()) {
            throw engine.unexpected();
        }
        return engine.variables.toArray(new String[0]);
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

    private void comparison() {
        binary(0);
    }

    private static final String[][] LEVELS = {{"=", "<>", "<", ">", "<=", ">="}, {"&"}, {"+", "-"}, {"*", "/"}, {"^"}};

    private void binary(int level) {
        if (level == LEVELS.length) {
            unary();
            return;
        }
        binary(level + 1);
        while (accept(LEVELS[level])) {
            binary(level + 1);
        }
    }

    private void unary() {
        if (accept("-", "+")) {
            unary();
            return;
        }
        primary();
        accept("%");
    }

    private void primary() {
        String token = peek();
        if (token == null) {
            throw unexpected();
        }
        char c = token.charAt(0);
        if (accept("(")) {
            comparison();
            if (!accept(")")) {
                throw unexpected();
            }
        } else if (Character.isDigit(c) || c == '.') {
            if (token.indexOf('.') != token.lastIndexOf('.')) {
                throw unexpected();
            }
            next++;
        } else if (c == '"') {
            next++;
        } else if (Character.isLetter(c) || c == '_' || c == '$') {
            next++;
            if (accept("(")) {
                if (!accept(")")) {
                    do {
                        comparison();
                    } while (accept(","));
                    if (!accept(")")) {
                        throw unexpected();
                    }
                }
            } else if (!"TRUE".equalsIgnoreCase(token) && !"FALSE".equalsIgnoreCase(token)) {
                variables.add(token);
            }
        } else {
            throw unexpected();
        }
    }
}
