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
}
