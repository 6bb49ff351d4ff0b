// Stand-in for the host platform: deletes rows of the in-memory store
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Deletes the rows that meet the filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject row : host.Store.select(entity, filters, null)) {
            if (host.Store.delete(entity, row.getPkValue())) {
                n++;
            }
        }
        return n;
    }
}
