// Stand-in for the host platform: the HR framework's data service of one entity, on the in-memory store
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** The row with that primary key (a copy, references loaded), or null. */
    public DynamicObject queryOne(String selectProperties, Object pk) {
        DynamicObject row = host.Store.find(entityName, pk);
        return row == null ? null : row.copy();
    }

    /** The first row meeting the filters (a copy, references loaded), or null. */
    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = host.Store.select(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0).copy();
    }

    /** Plain query rows holding just the selected fields, in their order (dotted paths read through). */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (DynamicObject row : host.Store.select(entityName, filters, null)) {
            DynamicObject r = new DynamicObject(new DynamicObjectType(entityName));
            for (String f : selectFields.split(",")) {
                Object v = row.get(f.trim());
                r.set(f.trim(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            out.add(r);
        }
        return out;
    }

    /** Saves the row to the store; a new row gets its id. */
    public DynamicObject saveOne(DynamicObject row) {
        return host.Store.save(row);
    }
}
