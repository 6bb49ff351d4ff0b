// Stand-in for the host platform: an entry (collection) property of a dynamic entity type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, "entry");
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Class<?> getPropertyType() {
        return kd.bos.dataentity.entity.DynamicObjectCollection.class;
    }
}
