// Stand-in for the host platform: the network mutex on a data object, held per current user
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;

public class MutexHelper {
    private static final Map<String, Long> LOCKS = new HashMap<>();

    public static void reset() {
        LOCKS.clear();
    }

    /** Takes the lock; true when free or already held by the current user, else errMsg names the holder. */
    public static boolean require(IFormView view, String entityNumber, Object pkId, String operationKey, boolean isStrict, StringBuilder errMsg) {
        long user = RequestContext.get().getCurrUserId();
        Long holder = LOCKS.putIfAbsent(entityNumber + "/" + operationKey + "/" + pkId, user);
        if (holder == null || holder == user) {
            return true;
        }
        kd.bos.dataentity.entity.DynamicObject u = host.Store.find("bos_user", holder);
        errMsg.append(u == null ? String.valueOf(holder) : u.getString("name"));
        return false;
    }

    /** The user id holding the lock, or null when it is free. */
    public static Long holder(String entityNumber, String operationKey, Object pkId) {
        return LOCKS.get(entityNumber + "/" + operationKey + "/" + pkId);
    }

    public static boolean release(String entityNumber, String operationKey, String pkId) {
        return LOCKS.remove(entityNumber + "/" + operationKey + "/" + pkId) != null;
    }
}
