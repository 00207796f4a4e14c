// Stand-in for the host platform's network mutex: locks that keep two users from editing the same
// record; here one process holds them, kept by entity, operation and record id.
package kd.bos.form.operate;

import java.util.HashSet;
import java.util.Set;

public final class MutexHelper {

    private static final Set<String> LOCKS = new HashSet<>();

    private MutexHelper() {
    }

    public static boolean require(String entity, String operation, String id) {
        return LOCKS.add(entity + "/" + operation + "/" + id);
    }

    public static boolean release(String entity, String operation, String id) {
        return LOCKS.remove(entity + "/" + operation + "/" + id);
    }
}
