// Stand-in for the host platform's database helper: keys from the store's sequence.
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static String genStringId() {
        return String.valueOf(ID.genLongId());
    }
}
