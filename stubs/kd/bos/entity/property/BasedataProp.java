// Stand-in for the host platform: a base data (reference) field; its value is the referenced row.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    public BasedataProp() {
        super(null, "basedata");
    }

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata");
        setRefEntity(baseEntityId);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }

    /** The referenced entity's type: its name is the referenced entity. */
    public void setComplexType(kd.bos.dataentity.metadata.IDataEntityType type) {
        setRefEntity(type.getName());
    }

    public void setDisplayProp(String displayProp) {
    }

    public void setEditSearchProp(String editSearchProp) {
    }

    public void setBaseEntityId(String id) {
        setRefEntity(id);
    }
}
