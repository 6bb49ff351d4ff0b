// Stand-in for the host platform: the HR data service of one entity over the in-memory store.
// Rows come back as copies of the stored rows (all fields, so dotted paths read through references).
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    private DynamicObject[] rows(QFilter[] filters, String orderBy) {
        List<DynamicObject> found = host.Store.select(entityName, filters, orderBy);
        DynamicObject[] out = new DynamicObject[found.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = found.get(i).copy();
        }
        return out;
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return rows(filters, null);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return rows(filters, orderBy);
    }

    public DynamicObject[] load(String selectProperties, QFilter[] filters) {
        return rows(filters, null);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        DynamicObject[] found = rows(filters, null);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return queryOne(selectProperties, new QFilter[] {filter});
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return rows(filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters) {
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (DynamicObject row : rows(filters, null)) {
            out.add(row);
        }
        return out;
    }

    public boolean isExists(QFilter[] filters) {
        return !host.Store.select(entityName, filters, null).isEmpty();
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(host.Meta.typeOrNew(entityName));
    }

    public Object save(DynamicObject row) {
        return host.Store.save(row).getPkValue();
    }

    public Object[] save(DynamicObject[] rows) {
        Object[] ids = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ids[i] = save(rows[i]);
        }
        return ids;
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject row : host.Store.select(entityName, filters, null)) {
            host.Store.delete(entityName, row.getPkValue());
        }
    }

    public DataSet queryDataSet(String algoKey, String selectFields) {
        return queryDataSet(algoKey, selectFields, null);
    }

    /** The selected fields (dotted paths allowed, "a as b" renames) of the matching rows. */
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        List<String> columns = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            String[] as = f.trim().split("\\s+as\\s+");
            paths.add(as[0]);
            columns.add(as.length > 1 ? as[1] : as[0]);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject row : host.Store.select(entityName, filters, null)) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < paths.size(); i++) {
                Object v = row.get(paths.get(i));
                m.put(columns.get(i), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                        : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v);
            }
            out.add(m);
        }
        return new host.RowSet(columns, out);
    }
}
