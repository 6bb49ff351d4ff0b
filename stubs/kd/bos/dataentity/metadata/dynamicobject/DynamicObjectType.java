// Stand-in for the host platform: a dynamic entity type (its name and properties). Properties that
// a row carries without being declared are added on first use, so rows of entities that have no
// metadata still work.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private LocaleString displayName;
    private DynamicObjectType parent;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtendName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        IDataEntityProperty pk = properties.get("id");
        return pk == null ? addProperty(new DynamicProperty("id", "id")) : pk;
    }

    public <T extends DynamicProperty> T addProperty(T prop) {
        IDataEntityProperty old = properties.get(prop.getName());
        if (old != null) {
            properties.remove(old);
        }
        prop.setOrdinal(properties.size());
        prop.setParent(this);
        properties.add(prop);
        if (prop instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) prop).getItemType() != null) {
            ((DynamicCollectionProperty) prop).getItemType().parent = this;
        }
        return prop;
    }

    public IDataEntityProperty ensureProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        return p == null ? addProperty(new DynamicProperty(name, "text")) : p;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
