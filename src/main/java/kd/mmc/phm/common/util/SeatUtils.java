/*
 * Builds message and operation text from typed rows, and evaluates message trigger conditions
 * against runtime results. getText joins the rows either as display text or as a String.format
 * template with %s for each eigenvalue row. executeCondition turns condition rows into a token
 * list of brackets, Boolean comparison results and and/or words. It then parses that list with or,
 * and and operand, which share one read position; and binds tighter than or. Every comparison is
 * evaluated while the tokens are built, before parsing starts.
 */
package kd.mmc.phm.common.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 席位配置：消息正文、操作文本的组装（文本与特征值行），消息触发条件的计算
 */
public class SeatUtils {

    private static final Log log = LogFactory.getLog(SeatUtils.class);

    private static final String EIGENVALUE = "eigenvalue";

    private SeatUtils() {
    }

    /**
     * 文本行（type、value、eigenvalue）依次连成的文本：设计时特征值行显示其说明（value）；
     * 运行时为 String.format 的模板，特征值行为 %s，文本中的 % 转义
     */
    public static String getText(DynamicObjectCollection rows, boolean running) {
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : rows) {
            // A null value counts as empty, so every row adds some text without failing.
            String value = row.getString("value") == null ? "" : row.getString("value");
            if (running) {
                // Escaping keeps a literal "50%" from being read as a format specifier: it becomes
                // "50%%" and prints back as "50%" once formatted.
                text.append(EIGENVALUE.equals(row.getString("type")) ? "%s" : value.replace("%", "%%"));
            } else {
                text.append(value);
            }
        }
        return text.toString();
    }

    /**
     * 按条件行（左括号 leftbracket、特征值 eigenvalue、比较符 compare、值 value、右括号 rightbracket、
     * 与下一行的连接 logic：and/or）计算运行结果 data（组件 id -> 值）是否满足条件：
     * "1" 满足，"0" 不满足，"-1" 无法计算（特征值没有结果、比较符未知、括号不配对）
     */
    public static String executeCondition(DynamicObjectCollection rows, Map<String, Serializable> data) {
        try {
            List<Object> tokens = new ArrayList<>(rows.size() * 3);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                // Only matching bracket characters are counted, so "((" opens two groups and any
                // other characters in the field are ignored.
                tokens.addAll(Collections.nCopies(count(row.getString("leftbracket"), '('), "("));
                // The comparison runs here for every row, so a row whose eigenvalue has no result
                // turns the whole condition into "-1", even when another branch would decide it.
                tokens.add(compare(row, data));
                tokens.addAll(Collections.nCopies(count(row.getString("rightbracket"), ')'), ")"));
                if (i < rows.size() - 1) {
                    // Any logic other than "or" in any case, null included, joins with "and"; the
                    // last row's logic is never read because nothing follows it.
                    tokens.add("or".equalsIgnoreCase(row.getString("logic")) ? "or" : "and");
                }
            }
            // A one-element array lets the three parsing methods advance the same read position.
            int[] position = {0};
            // No rows give true, so an empty condition yields "1". Example: rows A (or), B (and),
            // C give the tokens A or B and C, which parse as A or (B and C).
            boolean result = tokens.isEmpty() || or(tokens, position);
            // Leftover tokens, such as an extra ")" after a complete expression, mean the brackets
            // did not pair.
            if (position[0] != tokens.size()) {
                throw new KDBizException("括号不配对");
            }
            return result ? "1" : "0";
        } catch (RuntimeException e) {
            log.error("条件计算失败", e);
            return "-1";
        }
    }

    private static int count(String text, char bracket) {
        return text == null ? 0 : (int) text.chars().filter(c -> c == bracket).count();
    }

    private static boolean or(List<Object> tokens, int[] position) {
        boolean result = and(tokens, position);
        while (position[0] < tokens.size() && "or".equals(tokens.get(position[0]))) {
            position[0]++;
            // The non-short-circuit |= must stay: skipping the call would leave its tokens unread
            // and break the position check. The same holds for &= in and.
            result |= and(tokens, position);
        }
        return result;
    }

    private static boolean and(List<Object> tokens, int[] position) {
        boolean result = operand(tokens, position);
        while (position[0] < tokens.size() && "and".equals(tokens.get(position[0]))) {
            position[0]++;
            result &= operand(tokens, position);
        }
        return result;
    }

    private static boolean operand(List<Object> tokens, int[] position) {
        // Past the end the token is null, which is reported as unmatched brackets, the same as a
        // stray ")".
        Object token = position[0] < tokens.size() ? tokens.get(position[0]++) : null;
        if ("(".equals(token)) {
            boolean result = or(tokens, position);
            // After a bracketed sub-expression the next token must be ")"; for example, "( A or B"
            // runs out of tokens and fails here.
            if (position[0] >= tokens.size() || !")".equals(tokens.get(position[0]++))) {
                throw new KDBizException("括号不配对");
            }
            return result;
        }
        if (token instanceof Boolean) {
            return (Boolean) token;
        }
        throw new KDBizException("括号不配对");
    }

    /** 一行条件：特征值的显示值与行中的值比较，都是数字时按数字比较 */
    private static boolean compare(DynamicObject row, Map<String, Serializable> data) {
        String eigenvalueId = row.getString(EIGENVALUE);
        if (data == null || !data.containsKey(eigenvalueId)) {
            throw new KDBizException(String.format("特征值[%s]没有运行结果", eigenvalueId));
        }
        Object shown = DesignerUtils.getFormatEigenvalue(Collections.singletonMap(eigenvalueId, (Object) data.get(eigenvalueId))).get(eigenvalueId);
        // A Map-shaped display value has no single text, so it is treated as absent; then only
        // "null" and "neq" can be true.
        String left = shown instanceof Map ? null : String.valueOf(shown);
        // Only the row value is trimmed here; order trims the left side itself before the numeric
        // attempt.
        String right = row.getString("value") == null ? "" : row.getString("value").trim();
        String compare = row.getString("compare");
        switch (compare == null ? "" : compare) {
            case "null":
                return StringUtils.isBlank(left);
            case "notnull":
                return StringUtils.isNotBlank(left);
            case "like":
                // An empty row value matches any present left value, since every string contains
                // "".
                return left != null && left.contains(right);
            case "equ":
                return left != null && order(left, right) == 0;
            case "neq":
                return left == null || order(left, right) != 0;
            case "gt":
                return left != null && order(left, right) > 0;
            case "lt":
                return left != null && order(left, right) < 0;
            case "ge":
                return left != null && order(left, right) >= 0;
            case "le":
                return left != null && order(left, right) <= 0;
            default:
                throw new KDBizException(String.format("未知的比较符[%s]", compare));
        }
    }

    private static int order(String left, String right) {
        try {
            // The comparison is numeric only when both sides parse: "10" gt "9" is true, and
            // "10.0" equ "10" is true because compareTo ignores scale. Otherwise plain string
            // order applies, where "10a" sorts before "9".
            return new BigDecimal(left.trim()).compareTo(new BigDecimal(right));
        } catch (NumberFormatException e) {
            return left.compareTo(right);
        }
    }
}
