// Stand-in for the host platform's string helpers; the work is done by commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(a, b);
    }

    public static boolean isEmpty(CharSequence text) {
        return org.apache.commons.lang3.StringUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(CharSequence text) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(text);
    }

    public static String join(Object[] items, char separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }

    /** Null, or a value whose text is only white space. */
    public static boolean isBlank(Object value) {
        return value == null || org.apache.commons.lang3.StringUtils.isBlank(value.toString());
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean startsWith(String text, String prefix) {
        return org.apache.commons.lang3.StringUtils.startsWith(text, prefix);
    }

    public static boolean endsWith(String text, String suffix) {
        return org.apache.commons.lang3.StringUtils.endsWith(text, suffix);
    }

    public static boolean contains(String text, String part) {
        return org.apache.commons.lang3.StringUtils.contains(text, part);
    }

    public static String join(Object[] items, String separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }

    public static String replace(String text, String searchString, String replacement) {
        return org.apache.commons.lang3.StringUtils.replace(text, searchString, replacement);
    }
}
