// Stand-in for the host platform: a property of a dynamic entity type. Its kind ("text", "long",
// "boolean", "date", "decimal", "basedata", "mulbasedata", "combo", "multilang", "entry", ...) and,
// for base data, the referenced entity come from the form layout or the data file's metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private int ordinal;
    private String kind = "text";
    private LocaleString displayName;
    private IDataEntityType parent;
    private String refEntity;
    private boolean mustInput;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind == null ? "text" : kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public String getKind() {
        return kind;
    }

    @Override
    public Class<?> getPropertyType() {
        switch (kind) {
            case "long":
            case "id":
                return Long.class;
            case "int":
            case "integer":
                return Integer.class;
            case "boolean":
            case "checkbox":
                return Boolean.class;
            case "date":
                return java.util.Date.class;
            case "decimal":
                return java.math.BigDecimal.class;
            case "basedata":
                return DynamicObject.class;
            default:
                return String.class;
        }
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public Object getValue(Object entity) {
        return ((DynamicObject) entity).get(name);
    }

    @Override
    public void setValue(Object entity, Object value) {
        ((DynamicObject) entity).set(name, value);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** The entity a base data property refers to, or null. */
    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    /** The value an unset property reads as. */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Object defaultValue() {
        switch (kind) {
            case "boolean":
            case "checkbox":
                return Boolean.FALSE;
            case "multilang":
                return new kd.bos.dataentity.entity.OrmLocaleValue();
            default:
                return null;
        }
    }
}
