// Stand-in for the host platform's metadata: the entity types and form layouts. The project's own
// forms come from src/main/resources/forms/FORM.json; other entities from the "metadata" section of
// a loaded data file. A layout names its kind (form, bill, base, list, treelist), its entity, its
// plug-ins, and the fields, entries, controls and operations that the plug-ins need:
//   {"kind":"bill","plugins":[...],"fields":{"name":"text","org":{"type":"basedata","entity":"bos_org"}},
//    "entries":{"entryentity":{"key":"text"}},"controls":{"tree":"treeview"},"operations":{"save":"save"}}
// An entry with sub-entries gives {"fields":{...},"entries":{SUBENTRY:{...}}}.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Meta {
    private static final Map<String, JSONObject> DEFS = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Meta() {
    }

    public static void reset() {
        DEFS.clear();
        TYPES.clear();
    }

    public static void define(String name, JSONObject def) {
        DEFS.put(name, def);
        TYPES.remove(name);
    }

    /** The layout of a form (or the definition of an entity), or null. */
    public static JSONObject form(String formId) {
        if (formId == null) {
            return null;
        }
        if (!DEFS.containsKey(formId)) {
            JSONObject def = null;
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
                if (in != null) {
                    def = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            DEFS.put(formId, def);
        }
        return DEFS.get(formId);
    }

    /** The entity a form edits: the layout's "entity", else the form id itself. */
    public static String entityOf(String formId) {
        JSONObject def = form(formId);
        return def != null && def.containsKey("entity") ? def.getString("entity") : formId;
    }

    /** The entity type, or null when neither a layout, metadata nor stored rows know it. */
    public static MainEntityType type(String entity) {
        MainEntityType t = TYPES.get(entity);
        if (t != null) {
            return t;
        }
        JSONObject def = form(entity);
        if (def != null && def.containsKey("entity") && !entity.equals(def.getString("entity"))) {
            return type(def.getString("entity"));
        }
        if (def == null && !Store.has(entity)) {
            return null;
        }
        t = new MainEntityType(entity);
        TYPES.put(entity, t);
        if (def != null) {
            t.setAppId(def.getString("app"));
            if (def.containsKey("caption")) {
                t.setDisplayName(new LocaleString(def.getString("caption")));
            }
            build(t, def);
        }
        t.getPrimaryKey();
        return t;
    }

    /** The type of an entity, made on the fly when nothing describes it. */
    public static MainEntityType typeOrNew(String entity) {
        MainEntityType t = type(entity);
        if (t == null) {
            t = new MainEntityType(entity);
            t.getPrimaryKey();
            TYPES.put(entity, t);
        }
        return t;
    }

    private static void build(DynamicObjectType t, JSONObject def) {
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                t.addProperty(property(name, fields.get(name)));
            }
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                JSONObject e = entries.getJSONObject(name);
                JSONObject edef = e.containsKey("fields") ? e : new JSONObject().fluentPut("fields", e);
                EntryType et = new EntryType(name);
                et.getPrimaryKey();
                build(et, edef);
                t.addProperty(new EntryProp(name, et));
            }
        }
    }

    private static DynamicProperty property(String name, Object spec) {
        JSONObject s = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject().fluentPut("type", spec);
        String kind = s.getString("type");
        DynamicProperty p;
        if ("basedata".equals(kind)) {
            p = new BasedataProp(name, s.getString("entity"));
        } else if ("org".equals(kind)) {
            p = new kd.bos.entity.property.OrgProp(name, s.getString("orgFunc"));
        } else if ("mulbasedata".equals(kind)) {
            p = new MulBasedataProp(name, s.getString("entity"));
        } else if (s.containsKey("items")) {
            p = new kd.bos.entity.property.ComboProp(name, kind, s.getJSONObject("items"));
        } else {
            p = new DynamicProperty(name, kind);
        }
        if (s.containsKey("name")) {
            p.setDisplayName(new LocaleString(s.getString("name")));
        }
        p.setMustInput(s.getBooleanValue("mustinput"));
        return p;
    }

    /** Makes a row of the type from JSON: base data as ids, entries as rows, multi-language maps. */
    public static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            row.set(e.getKey(), value(row, p, e.getKey(), e.getValue()));
        }
        return row;
    }

    private static Object value(DynamicObject owner, IDataEntityProperty p, String name, Object v) {
        if (p instanceof MulBasedataProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((MulBasedataProp) p).getItemType(), owner);
            for (Object id : v instanceof JSONArray ? (JSONArray) v : new JSONArray().fluentAdd(v)) {
                DynamicObject r = new DynamicObject(((MulBasedataProp) p).getItemType());
                r.set("fbasedataid", id instanceof JSONObject ? ((JSONObject) id).get("id") : id);
                r.set("fbasedataid_id", id);
                rows.add(r);
            }
            return rows;
        }
        if (v instanceof JSONArray && (p instanceof DynamicCollectionProperty || p == null)) {
            DynamicObjectType itemType = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType()
                    : owner.getDynamicObjectCollection(name).getDynamicObjectType();
            JSONArray arr = (JSONArray) v;
            if (p == null && !arr.isEmpty() && !(arr.get(0) instanceof JSONObject)) {
                return arr;
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(itemType, owner);
            int seq = 1;
            for (Object o : arr) {
                DynamicObject r = fromJson(itemType, (JSONObject) o);
                if (!r.values().containsKey("seq")) {
                    r.set("seq", seq);
                }
                seq++;
                r.setParent(owner);
                rows.add(r);
            }
            return rows;
        }
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            boolean lang = !o.isEmpty() && o.keySet().stream().allMatch(k -> k.matches("[a-z]{2}_[A-Z]{2}"));
            if (lang || p instanceof DynamicProperty && "multilang".equals(((DynamicProperty) p).getKind())) {
                return LocaleString.fromMap(o);
            }
            String ref = p instanceof DynamicProperty ? ((DynamicProperty) p).getRefEntity() : null;
            return fromJson(ref != null ? typeOrNew(ref) : new DynamicObjectType(name), o);
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) v;
            return d.scale() <= 0 ? (Object) d.longValue() : d;
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (p instanceof DynamicProperty && "date".equals(((DynamicProperty) p).getKind()) && v instanceof String) {
            return DynamicObject.toDate(v);
        }
        if (p instanceof DynamicProperty && "multilang".equals(((DynamicProperty) p).getKind()) && v instanceof String) {
            return new LocaleString((String) v);
        }
        return v;
    }

    /** A row as JSON, references as their ids. */
    public static JSONObject toJson(DynamicObject row) {
        JSONObject o = new JSONObject(true);
        row.values().forEach((k, v) -> {
            if (v instanceof DynamicObject) {
                o.put(k, ((DynamicObject) v).getPkValue());
            } else if (v instanceof DynamicObjectCollection) {
                JSONArray a = new JSONArray();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    a.add(r.values().containsKey("fbasedataid") && r.values().size() <= 3 ? key(r.get("fbasedataid")) : toJson(r));
                }
                o.put(k, a);
            } else if (v instanceof java.util.Date) {
                o.put(k, new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v));
            } else {
                o.put(k, v);
            }
        });
        return o;
    }

    private static Object key(Object ref) {
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
    }
}
