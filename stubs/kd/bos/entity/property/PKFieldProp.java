// Stand-in for the host platform: a primary key (or key-like) field
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PKFieldProp extends DynamicProperty {
    public PKFieldProp(String kind) {
        super(null, kind);
    }
}
