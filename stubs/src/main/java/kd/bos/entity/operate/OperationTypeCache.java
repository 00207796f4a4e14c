// Stand-in for the host platform's operation types: which types of operation act on an entity's records.
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.List;

public final class OperationTypeCache {

    private static final List<String> ENTITY_OPERATIONS = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete");

    private OperationTypeCache() {
    }

    public static boolean isEntityOperation(String operationType) {
        return ENTITY_OPERATIONS.contains(operationType);
    }
}
