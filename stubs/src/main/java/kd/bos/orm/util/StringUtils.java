// Stand-in for the host platform's ORM string helpers: emptiness of any value by its text.
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
