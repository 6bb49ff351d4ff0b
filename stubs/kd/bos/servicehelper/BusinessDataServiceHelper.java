// Stand-in for the host platform: business data service over the in-memory store
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(host.Meta.typeOrNew(entityName));
    }

    /** The rows of the entity that meet the filters, as copies. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = host.Store.select(entityName, filters, null);
        DynamicObject[] out = new DynamicObject[rows.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = rows.get(i).copy();
        }
        return out;
    }

    /** The stored row of the entity with that primary key, as a copy, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject row = host.Store.find(entityName, pk);
        return row == null ? null : row.copy();
    }
}
