// Stand-in for the host platform: one sort of an entry grid's column (0 none, 1 ascending, 2 descending)
package kd.bos.entity.property.entryfilter;

public class EntrySortItemInfo {
    private String sortColumnName;
    private int sortStyle;

    public String getSortColumnName() {
        return sortColumnName;
    }

    public void setSortColumnName(String sortColumnName) {
        this.sortColumnName = sortColumnName;
    }

    public int getSortStyle() {
        return sortStyle;
    }

    public void setSortStyle(int sortStyle) {
        this.sortStyle = sortStyle;
    }

    @Override
    public String toString() {
        return sortColumnName + " " + sortStyle;
    }
}
