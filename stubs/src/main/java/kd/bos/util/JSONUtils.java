// Stand-in for the host platform's JSON helpers.
package kd.bos.util;

import kd.bos.dataentity.serialization.SerializationUtils;

public class JSONUtils {

    public static String toString(Object value) {
        return SerializationUtils.toJsonString(value);
    }
}
