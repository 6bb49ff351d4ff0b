// Stand-in for the host platform: the type of a form's main entity, read from its layout or from
// the data file's metadata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends DynamicObjectType {
    private String appId;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The main entity and its entries, by name. */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, DynamicObjectType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                all.put(p.getName(), item);
                collect(item, all);
            }
        }
    }

    /** The property with that name on the main entity or any of its entries. */
    public IDataEntityProperty findProperty(String name) {
        for (DynamicObjectType t : getAllEntities().values()) {
            IDataEntityProperty p = t.getProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** A copy with its own property list (the properties themselves are shared). */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.appId = appId;
        copy.setDisplayName(getDisplayName());
        copy.getProperties().addAll(getProperties());
        return copy;
    }

    public void registerSimpleProperty(kd.bos.dataentity.metadata.dynamicobject.DynamicProperty prop) {
        addProperty(prop);
    }

    public void registerCollectionProperty(DynamicCollectionProperty prop) {
        addProperty(prop);
    }

    private com.alibaba.fastjson.JSONObject def() {
        com.alibaba.fastjson.JSONObject def = host.Meta.form(getName());
        return def == null ? new com.alibaba.fastjson.JSONObject() : def;
    }

    /** The ids of the entity and the entities it inherits from, comma-separated (metadata "inheritPath"). */
    public String getInheritPath() {
        return def().getString("inheritPath") == null ? getName() : def().getString("inheritPath");
    }

    public String getMainOrg() {
        return def().getString("mainOrg");
    }

    /** Metadata "permission": {controlFunction, dimension, dataDimension, dataDimensionField}. */
    public PermissionControlType getPermissionControlType() {
        com.alibaba.fastjson.JSONObject p = def().getJSONObject("permission");
        return new PermissionControlType(p == null ? new com.alibaba.fastjson.JSONObject() : p);
    }

    public static class PermissionControlType {
        private final com.alibaba.fastjson.JSONObject def;

        PermissionControlType(com.alibaba.fastjson.JSONObject def) {
            this.def = def;
        }

        public boolean isControlFunction() {
            return def.getBooleanValue("controlFunction");
        }

        public String getDimension() {
            return def.getString("dimension");
        }

        public String getDataDimension() {
            return def.getString("dataDimension");
        }

        public String getDataDimensionField() {
            return def.getString("dataDimensionField");
        }
    }
}
