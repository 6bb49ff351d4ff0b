// Stand-in for the host platform: the HR framework's data service of one entity over the in-memory
// store. queryOne hands out a row with only its id and the selected fields, loads and other plain
// queries copies of whole rows; "original" queries give flat rows whose columns are the selected
// fields (dotted paths through references, "f AS alias" or "f alias").
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    private List<DynamicObject> rows(QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : host.Store.select(entityName, filters, orderBy)) {
            out.add(row.copy());
        }
        return out;
    }

    public DynamicObject queryOne(Object pk) {
        DynamicObject row = host.Store.find(entityName, pk);
        return row == null ? null : row.copy();
    }

    public DynamicObject queryOne(String fields, Object pk) {
        DynamicObject row = queryOne(pk);
        return row == null ? null : select(row, fields);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        List<DynamicObject> rows = rows(filters, null);
        return rows.isEmpty() ? null : select(rows.get(0), fields);
    }

    /** A queried row holds its id and only the selected fields ("f AS alias" or "f alias" under the alias). */
    private static DynamicObject select(DynamicObject row, String fields) {
        DynamicObject out = new DynamicObject(row.getDynamicObjectType());
        out.set("id", row.getPkValue());
        for (String f : fields.split(",")) {
            String[] as = f.trim().split("\\s+(?i:as\\s+)?");
            String top = as[0].split("\\.")[0];
            if (as.length > 1) {
                out.values().put(as[as.length - 1], row.get(as[0]));
            } else if (row.values().containsKey(top)) {
                out.values().put(top, row.values().get(top));
            }
        }
        return out;
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        return queryOne(fields, new QFilter[] {filter});
    }

    public DynamicObject loadOne(String fields, QFilter[] filters) {
        return queryOne(fields, filters);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null);
    }

    /**
     * The fields argument is ignored in this stub, so whole rows come back as copies, whereas the
     * platform's query loads only the selected properties.
     */
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return rows(filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        List<DynamicObject> all = rows(filters, orderBy);
        int from = Math.min(all.size(), Math.max(0, pageIndex) * pageSize);
        return all.subList(from, Math.min(all.size(), from + pageSize)).toArray(new DynamicObject[0]);
    }

    public int count(String fields, QFilter[] filters) {
        return host.Store.select(entityName, filters, null).size();
    }

    public boolean isExists(QFilter[] filters) {
        return !host.Store.select(entityName, filters, null).isEmpty();
    }

    public boolean isExists(Object pk) {
        return host.Store.find(entityName, pk) != null;
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(fields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection out = new DynamicObjectCollection(new DynamicObjectType(entityName), null);
        for (DynamicObject row : host.Store.select(entityName, filters, orderBy)) {
            DynamicObject flat = new DynamicObject(new DynamicObjectType(entityName));
            for (String f : fields.split(",")) {
                String[] as = f.trim().split("\\s+(?i:as\\s+)?");
                Object v = row.get(as[0]);
                flat.set(as.length > 1 ? as[as.length - 1] : as[0], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            out.add(flat);
        }
        return out;
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        DynamicObjectCollection rows = queryOriginalCollection(fields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(host.Meta.typeOrNew(entityName));
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryKey) {
        DynamicObject main = generateEmptyDynamicObject();
        return new DynamicObject(main.getDynamicObjectCollection(entryKey).getDynamicObjectType());
    }

    public Object saveOne(DynamicObject row) {
        return host.Store.save(row).getPkValue();
    }

    public Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            host.Store.save(row);
        }
        return rows;
    }

    public void updateOne(DynamicObject row) {
        host.Store.save(row);
    }

    public void update(DynamicObject[] rows) {
        save(rows);
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject row : host.Store.select(entityName, filters, null)) {
            host.Store.delete(entityName, row.getPkValue());
        }
    }

    public void deleteOne(Object pk) {
        host.Store.delete(entityName, pk);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return load(filters);
    }

    public DynamicObject[] load(QFilter[] filters) {
        return rows(filters, null).toArray(new DynamicObject[0]);
    }

    /**
     * The fields argument is ignored in this stub, so whole rows load, unlike the platform's load,
     * which fetches only the named properties.
     */
    public DynamicObject[] load(String fields, QFilter[] filters) {
        return load(filters);
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(pk);
    }

    public Object save(DynamicObject row) {
        return host.Store.save(row).getPkValue();
    }

    public DataSet queryDataSet(String algoKey, String selectFields) {
        return queryDataSet(algoKey, selectFields, null);
    }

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
