// Stand-in for the host platform's coding-rule editor: a number (below ten thousand) in Chinese
// numerals, as segment labels show it ("十一" for 11, "二十" for 20).
package kd.bos.coderule.newedit;

public final class NumberUtil {

    private static final String DIGITS = "零一二三四五六七八九";
    private static final String[] UNITS = {"", "十", "百", "千"};

    private NumberUtil() {
    }

    public static String toChinese(String number) {
        String digits = String.valueOf(Integer.parseInt(number.trim()));
        if ("0".equals(digits)) {
            return "零";
        }
        StringBuilder text = new StringBuilder();
        boolean zero = false;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(i) - '0';
            int unit = digits.length() - 1 - i;
            if (digit == 0) {
                zero = true;
                continue;
            }
            if (zero) {
                text.append('零');
                zero = false;
            }
            // "十一", not "一十一", when the tens lead
            if (digit != 1 || unit != 1 || text.length() > 0) {
                text.append(DIGITS.charAt(digit));
            }
            text.append(UNITS[unit]);
        }
        return text.toString();
    }
}
