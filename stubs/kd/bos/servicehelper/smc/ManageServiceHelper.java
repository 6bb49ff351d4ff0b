// Stand-in for the host platform: which clouds and applications are disabled (enable = 0 on their rows)
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class ManageServiceHelper {
    public static Set<String> getDisabledCloudIds() {
        return disabled("bos_devportal_bizcloud");
    }

    public static Set<String> getDisabledAppIds() {
        return disabled("bos_devportal_bizapp");
    }

    private static Set<String> disabled(String entity) {
        Set<String> ids = new HashSet<>();
        for (DynamicObject row : host.Store.select(entity, null, null)) {
            if (row.get("enable") != null && !row.getBoolean("enable")) {
                ids.add(row.getString("id"));
            }
        }
        return ids;
    }
}
