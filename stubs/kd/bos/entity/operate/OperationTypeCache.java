// Stand-in for the host platform: which operation types act on an entity
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class OperationTypeCache {
    private static final Set<String> ENTITY_OPERATIONS = new HashSet<>(Arrays.asList(
            "save", "submit", "unsubmit", "audit", "unaudit", "delete", "enable", "disable", "donothing", "status"));

    /** True for operations that act on the entity's data, false for form operations (new, close, ...). */
    public static boolean isEntityOperation(String type) {
        return type != null && ENTITY_OPERATIONS.contains(type);
    }
}
