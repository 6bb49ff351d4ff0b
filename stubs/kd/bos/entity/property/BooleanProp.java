// Stand-in for the host platform: a check box field
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
    public BooleanProp() {
        super(null, "boolean");
    }

    public void setDbIgnore(boolean dbIgnore) {
    }
}
