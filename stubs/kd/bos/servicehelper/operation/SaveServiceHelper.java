// Stand-in for the host platform: saves rows to the in-memory store
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            host.Store.save(row);
        }
        return rows;
    }
}
