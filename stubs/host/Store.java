// Stand-in for the host platform: the one in-memory store of rows per entity number behind the
// data service helpers. Rows are handed out as copies, so a change reaches the store only on save.
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000000000L);

    private Store() {
    }

    public static void reset() {
        TABLES.clear();
    }

    public static long genId() {
        // Ids here count up by one from a fixed start and begin again at that start each time the
        // program starts. Clearing the tables does not reset this counter.
        return IDS.incrementAndGet();
    }

    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}|[1-8]\\d{18}")) {
            return Long.parseLong((String) pk);
        }
        return pk;
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static boolean has(String entity) {
        return TABLES.containsKey(entity);
    }

    /** The stored row itself (not a copy), or null. */
    public static DynamicObject find(String entity, Object pk) {
        LinkedHashMap<Object, DynamicObject> t = TABLES.get(entity);
        return t == null || pk == null ? null : t.get(key(pk));
    }

    /** The stored rows that meet every filter, ordered by "field [asc|desc], ...". */
    public static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (matches(row, filters)) {
                out.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            out.sort(comparator(orderBy));
        }
        return out;
    }

    public static boolean matches(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> c = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            String field = w[0];
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<DynamicObject> one = (a, b) -> compareValues(a.get(field), b.get(field));
            c = c.thenComparing(desc ? one.reversed() : one);
        }
        return c;
    }

    private static int compareValues(Object a, Object b) {
        Object x = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        Object y = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        return new QFilter("v", ">", y).test(row(x)) ? 1 : new QFilter("v", "<", y).test(row(x)) ? -1 : 0;
    }

    private static DynamicObject row(Object v) {
        DynamicObject r = new DynamicObject();
        r.set("v", v);
        return r;
    }

    /**
     * Saves a copy of the row (and ids for it and its entry rows); the row gets its id. As on the host a
     * saved reference keeps only its id: one that names a stored row reads as that row.
     */
    public static DynamicObject save(DynamicObject row) {
        String entity = row.getDynamicObjectType().getName();
        assignIds(row);
        DynamicObject copy = row.copy();
        storedRefs(copy);
        copy.getDataEntityState().setFromDatabase(true);
        row.getDataEntityState().setFromDatabase(true);
        table(entity).put(key(row.getPkValue()), copy);
        mirror(entity, copy, false);
        return row;
    }

    private static void assignIds(DynamicObject row) {
        Object pk = row.getPkValue();
        if (pk == null || DynamicObject.toLong(pk) == 0L && !(pk instanceof String && !((String) pk).isEmpty())) {
            row.set("id", genId());
        }
        for (Object v : row.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    if (!r.values().containsKey("fbasedataid")) {
                        assignIds(r);
                    }
                }
            }
        }
    }

    private static void storedRefs(DynamicObject row) {
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) e.getValue()).forEach(Store::storedRefs);
            } else if (e.getValue() instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) e.getValue();
                DynamicObject stored = find(ref.getDynamicObjectType().getName(), ref.getPkValue());
                if (stored != null) {
                    e.setValue(stored);
                }
            }
        }
    }

    /** Puts a row as given (used when loading data files). */
    public static void put(String entity, DynamicObject row) {
        if (row.getPkValue() == null) {
            row.set("id", genId());
        }
        row.getDataEntityState().setFromDatabase(true);
        table(entity).put(key(row.getPkValue()), row);
        mirror(entity, row, false);
    }

    public static boolean delete(String entity, Object pk) {
        LinkedHashMap<Object, DynamicObject> t = TABLES.get(entity);
        DynamicObject gone = t == null ? null : t.remove(key(pk));
        if (gone != null) {
            mirror(entity, gone, true);
        }
        return gone != null;
    }

    /**
     * The host's ORM keeps an entity's table: a layout's "table": {"name": T, "columns": {COLUMN: PATH}}
     * gets each saved row written to T (and deleted from it), so raw SQL sees the entity's rows.
     */
    private static void mirror(String entity, DynamicObject row, boolean delete) {
        com.alibaba.fastjson.JSONObject def = Meta.form(entity);
        com.alibaba.fastjson.JSONObject table = def == null ? null : def.getJSONObject("table");
        if (table == null) {
            return;
        }
        String name = table.getString("name");
        com.alibaba.fastjson.JSONObject columns = table.getJSONObject("columns");
        String pkColumn = columns.keySet().iterator().next();
        kd.bos.db.DB.update(null, "delete from " + name + " where " + pkColumn + " = ?", new Object[] {row.getPkValue()});
        if (delete) {
            return;
        }
        List<Object> values = new ArrayList<>();
        for (String column : columns.keySet()) {
            Object v = row.get(columns.getString(column));
            values.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? null : v.toString());
        }
        String marks = String.join(",", java.util.Collections.nCopies(values.size(), "?"));
        kd.bos.db.DB.update(null, "insert into " + name + " (" + String.join(",", columns.keySet()) + ") values (" + marks + ")", values.toArray());
    }

    public static List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }
}
