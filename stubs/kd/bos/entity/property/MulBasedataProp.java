// Stand-in for the host platform: a multi-select base data field; its value is a collection of
// rows whose fbasedataid is the referenced row.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;

    public MulBasedataProp() {
        super(null, null);
    }

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, mulType(name, baseEntityId));
        this.baseEntityId = baseEntityId;
        setRefEntity(baseEntityId);
    }

    private static DynamicObjectType mulType(String name, String baseEntityId) {
        DynamicObjectType t = new DynamicObjectType(name);
        t.addProperty(new BasedataProp("fbasedataid", baseEntityId));
        return t;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        setRefEntity(baseEntityId);
    }
}
