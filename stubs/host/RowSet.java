// Stand-in for the host platform: a data set of rows held in memory.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;

public class RowSet implements DataSet {
    private final List<String> columns;
    private final List<Map<String, Object>> rows;
    private int next;

    public RowSet(List<String> columns, List<Map<String, Object>> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new MapRow(columns, rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * Closing frees nothing in this stub, so the rows can still be read afterwards, whereas on the
     * host a data set holds resources until it is closed.
     */
    @Override
    public void close() {
    }

    @Override
    public DataSet filter(String expression) {
        return filter(expression, null);
    }

    @Override
    public DataSet filter(String expression, Map<String, Object> params) {
        List<Map<String, Object>> out = new ArrayList<>();
        kd.bos.orm.query.QFilter f = kd.bos.orm.query.QFilter.of(expression, params == null ? new Object[0] : params.values().toArray());
        for (Map<String, Object> r : rows) {
            DynamicObject o = new DynamicObject();
            r.forEach(o::set);
            if (f.test(o)) {
                out.add(r);
            }
        }
        return new RowSet(columns, out);
    }

    @Override
    public DataSet where(String expression) {
        return filter(expression);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Map<String, Object>> out = new ArrayList<>(rows);
        java.util.Comparator<DynamicObject> c = Store.comparator(String.join(",", fields));
        out.sort((a, b) -> c.compare(toObject(a), toObject(b)));
        return new RowSet(columns, out);
    }

    private static DynamicObject toObject(Map<String, Object> r) {
        DynamicObject o = new DynamicObject();
        r.forEach(o::set);
        return o;
    }

    @Override
    public DataSet select(String... fields) {
        List<String> cols = new ArrayList<>();
        for (String f : fields) {
            for (String part : f.split(",")) {
                cols.add(part.trim());
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String col : cols) {
                String[] as = col.split("\\s+as\\s+");
                m.put(as.length > 1 ? as[1] : col, r.get(as[0]));
            }
            out.add(m);
        }
        List<String> names = new ArrayList<>();
        cols.forEach(c -> names.add(c.contains(" as ") ? c.split("\\s+as\\s+")[1] : c));
        return new RowSet(names, out);
    }

    @Override
    public DataSet copy() {
        return new RowSet(columns, rows);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return new Join(this, (RowSet) other, true);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return new Join(this, (RowSet) other, false);
    }

    /**
     * Every field is reported as AnyType in this stub, whereas the host reports each field's own
     * data type.
     */
    @Override
    public RowMeta getRowMeta() {
        Field[] fs = new Field[columns.size()];
        for (int i = 0; i < fs.length; i++) {
            fs[i] = new Field(columns.get(i), DataType.AnyType);
        }
        return new RowMeta(fs);
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public List<Map<String, Object>> rows() {
        return rows;
    }

    /** A join of two row sets on equal fields. */
    private static final class Join implements JoinDataSet {
        private final RowSet left;
        private final RowSet right;
        private final boolean outer;
        private final List<String[]> on = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields;

        Join(RowSet left, RowSet right, boolean outer) {
            this.left = left;
            this.right = right;
            this.outer = outer;
        }

        @Override
        public JoinDataSet on(String l, String r) {
            on.add(new String[] {l, r});
            return this;
        }

        @Override
        public JoinDataSet select(String[] l, String[] r) {
            leftFields = l;
            rightFields = r;
            return this;
        }

        @Override
        public JoinDataSet select(String... fields) {
            leftFields = fields;
            rightFields = new String[0];
            return this;
        }

        @Override
        public DataSet finish() {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> l : left.rows) {
                boolean matched = false;
                for (Map<String, Object> r : right.rows) {
                    boolean eq = true;
                    for (String[] o : on) {
                        eq &= String.valueOf(l.get(o[0])).equals(String.valueOf(r.get(o[1])));
                    }
                    if (eq) {
                        matched = true;
                        out.add(merge(l, r));
                    }
                }
                if (!matched && outer) {
                    out.add(merge(l, new LinkedHashMap<>()));
                }
            }
            List<String> cols = new ArrayList<>();
            for (String f : leftFields == null ? left.columns.toArray(new String[0]) : leftFields) {
                cols.add(alias(f));
            }
            for (String f : rightFields == null ? right.columns.toArray(new String[0]) : rightFields) {
                cols.add(alias(f));
            }
            return new RowSet(cols, out);
        }

        private Map<String, Object> merge(Map<String, Object> l, Map<String, Object> r) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String f : leftFields == null ? left.columns.toArray(new String[0]) : leftFields) {
                m.put(alias(f), l.containsKey(source(f)) ? l.get(source(f)) : r.get(source(f)));
            }
            for (String f : rightFields == null ? right.columns.toArray(new String[0]) : rightFields) {
                m.put(alias(f), r.get(source(f)));
            }
            return m;
        }

        private static String source(String f) {
            return f.trim().split("\\s+as\\s+")[0];
        }

        private static String alias(String f) {
            String[] as = f.trim().split("\\s+as\\s+");
            return as.length > 1 ? as[1] : as[0];
        }
    }

    /** One row by column name or position. */
    public static final class MapRow implements Row {
        private final List<String> columns;
        private final Map<String, Object> values;

        MapRow(List<String> columns, Map<String, Object> values) {
            this.columns = columns;
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values.get(columns.get(index));
        }

        @Override
        public Object get(String field) {
            Object v = values.get(field);
            return v == null ? values.get(field.toLowerCase()) : v;
        }

        @Override
        public String getString(int index) {
            Object v = get(index);
            return v == null ? null : v.toString();
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        @Override
        public Long getLong(int index) {
            Object v = get(index);
            return v == null ? null : DynamicObject.toLong(v);
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            return v == null ? null : DynamicObject.toLong(v);
        }

        @Override
        public Integer getInteger(String field) {
            Object v = get(field);
            return v == null ? null : (int) DynamicObject.toLong(v);
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object v = get(field);
            return v == null ? null : new BigDecimal(v.toString());
        }

        @Override
        public Date getDate(String field) {
            return DynamicObject.toDate(get(field));
        }
    }
}
