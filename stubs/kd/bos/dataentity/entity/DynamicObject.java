// Stand-in for the host platform: a map-backed data row of an entity type. Dotted paths read through
// reference fields ("group.number"), a base data field declared with its entity reads as the
// referenced row of the in-memory store, and getString/getLong of a reference give its id.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

@com.alibaba.fastjson.annotation.JSONType(serializer = host.RowJson.class)
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("dynamic") : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The raw values, for the host's store and serialisation. */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    @Override
    public Object getPkValue() {
        // The key is read from the value named "id", not through the type's primary key property
        // as the platform does.
        return values.get("id");
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    public Object get(int ordinal) {
        if (type.getProperties().size() > ordinal) {
            return get(type.getProperties().get(ordinal).getName());
        }
        return values.values().toArray()[ordinal];
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return resolve(name, values.get(name));
        }
        // A name the type does not declare reads as null here, or is followed through a dotted
        // path, unlike the platform, where reading an undeclared property throws.
        IDataEntityProperty prop = type.getProperty(name);
        if (prop == null) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                    head = ((DynamicObjectCollection) head).get(0);
                }
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
            return null;
        }
        if (prop instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicCollectionProperty) prop).getItemType(), this);
            values.put(name, rows);
            return rows;
        }
        if (prop instanceof DynamicProperty) {
            return ((DynamicProperty) prop).defaultValue();
        }
        return null;
    }

    private Object resolve(String name, Object raw) {
        if (raw == null || raw instanceof DynamicObject) {
            return raw;
        }
        IDataEntityProperty prop = type.getProperty(name);
        if (prop instanceof DynamicProperty && ((DynamicProperty) prop).getRefEntity() != null
                && !(raw instanceof Collection)) {
            return host.Store.find(((DynamicProperty) prop).getRefEntity(), raw);
        }
        return raw;
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                row.parent = this;
            }
        }
        values.put(name, value);
        // Setting a name the type does not declare adds that property to the shared type, unlike
        // the platform, where setting an undeclared property throws.
        if (type.getProperty(name) == null && value instanceof DynamicObjectCollection && name.indexOf('.') < 0) {
            type.addProperty(new DynamicCollectionProperty(name, ((DynamicObjectCollection) value).getDynamicObjectType()));
        } else if (type.getProperty(name) == null) {
            type.ensureProperty(name);
        }
    }

    public void set(int ordinal, Object value) {
        set(type.getProperties().get(ordinal).getName(), value);
    }

    public void set(IDataEntityProperty prop, Object value) {
        set(prop.getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : String.valueOf(pk);
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    public String getString(int ordinal) {
        Object v = get(ordinal);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(int ordinal) {
        return toLong(get(ordinal));
    }

    public static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            try {
                return new BigDecimal(((String) v).trim()).longValue();
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString();
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(int ordinal) {
        Object v = get(ordinal);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        IDataEntityProperty prop = type.getProperty(name);
        DynamicObjectType itemType = prop instanceof DynamicCollectionProperty
                ? ((DynamicCollectionProperty) prop).getItemType() : new DynamicObjectType(type.getName() + "." + name);
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                if (o instanceof DynamicObject) {
                    rows.add((DynamicObject) o);
                }
            }
        }
        values.put(name, rows);
        return rows;
    }

    public DynamicObjectCollection getDynamicObjectCollection(int ordinal) {
        return getDynamicObjectCollection(type.getProperties().get(ordinal).getName());
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString s = v instanceof Map ? LocaleString.fromMap((Map<String, ?>) v)
                : v == null ? new LocaleString() : new LocaleString(v.toString());
        values.put(name, s);
        return s;
    }

    /** A deep copy: entries are copied, referenced rows are shared. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        values.forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject row : src) {
                    DynamicObject r = row.copy();
                    r.parent = c;
                    rows.add(r);
                }
                c.values.put(k, rows);
            } else if (v instanceof LocaleString) {
                c.values.put(k, LocaleString.fromMap((LocaleString) v));
            } else {
                c.values.put(k, v);
            }
        });
        c.state.setFromDatabase(state.getFromDatabase());
        return c;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        values.forEach((k, v) -> {
            if (b.length() > 1) {
                b.append(", ");
            }
            b.append(k).append('=');
            if (v instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) v;
                Object label = d.values.containsKey("number") ? d.values.get("number") : d.values.get("name");
                b.append(label == null ? String.valueOf(d.getPkValue()) : d.getPkValue() + "(" + label + ")");
            } else {
                b.append(v);
            }
        });
        return b.append('}').toString();
    }
}
