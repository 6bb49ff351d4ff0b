// Stand-in for the host platform: the HR framework's data service of one entity, on the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** A copy of the row with that primary key, or null. */
    public DynamicObject queryOne(String fields, Object pk) {
        DynamicObject row = host.Store.find(entityName, pk);
        return row == null ? null : row.copy();
    }

    /** A copy of the first row meeting the filters, or null. */
    public DynamicObject queryOne(String fields, QFilter[] filters) {
        List<DynamicObject> rows = host.Store.select(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0).copy();
    }

    /** Copies of the rows meeting the filters. */
    public DynamicObject[] query(String fields, QFilter[] filters) {
        return host.Store.select(entityName, filters, null).stream().map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public DynamicObject loadOne(String fields, QFilter[] filters) {
        return queryOne(fields, filters);
    }

    public boolean isExists(QFilter[] filters) {
        return !host.Store.select(entityName, filters, null).isEmpty();
    }

    /** Saves the row; a new row gets its id. */
    public Object saveOne(DynamicObject row) {
        host.Store.save(row);
        return row.getPkValue();
    }

    public void updateOne(DynamicObject row) {
        host.Store.save(row);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(host.Meta.typeOrNew(entityName));
    }
}
