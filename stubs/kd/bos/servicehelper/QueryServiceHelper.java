// Stand-in for the host platform: flat queries over the in-memory store; each selected field
// (dotted paths through references allowed) becomes a plain column of the result rows
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection out = new DynamicObjectCollection(new DynamicObjectType(entityName), null);
        for (DynamicObject row : host.Store.select(entityName, filters, orderBy)) {
            DynamicObject flat = new DynamicObject(new DynamicObjectType(entityName));
            for (String f : selectFields.split(",")) {
                String[] as = f.trim().split("\\s+(?i:as)\\s+");
                Object v = row.get(as[0]);
                flat.set(as.length > 1 ? as[1] : as[0], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            out.add(flat);
        }
        return out;
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }
}
