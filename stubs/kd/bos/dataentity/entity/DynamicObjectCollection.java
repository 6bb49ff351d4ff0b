// Stand-in for the host platform: a list of rows of one type (an entry, or a query result).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<? extends DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        if (type == null) {
            type = isEmpty() ? new DynamicObjectType("collection") : get(0).getDynamicObjectType();
        }
        return type;
    }

    public Object getParent() {
        return parent;
    }

    /** The type of the entity that owns the rows (the rows' type when no owner is known). */
    public DynamicObjectType getRootEntityType() {
        Object p = getParent();
        while (p instanceof DynamicObject && ((DynamicObject) p).getParent() != null) {
            p = ((DynamicObject) p).getParent();
        }
        return p instanceof DynamicObject ? ((DynamicObject) p).getDynamicObjectType() : getDynamicObjectType();
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        row.set("seq", size() + 1);
        add(row);
        return row;
    }

    public java.util.List<DynamicObject> getDeleteRows() {
        return new ArrayList<>();
    }
}
