// Stand-in for the host platform: one filter of an entry grid's column (property, compare type, value)
package kd.bos.entity.property.entryfilter;

public class EntryFilterItemInfo {
    private String propName;
    private String compareType;
    private Object value;

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return propName + " " + compareType + " " + value;
    }
}
