// Stand-in for the host platform: a filter condition (rows of property, compare type, value)
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;

public class FilterCondition {
    private final List<EntryFilterItemInfo> rows = new ArrayList<>();

    public FilterCondition() {
    }

    public FilterCondition(List<EntryFilterItemInfo> rows) {
        this.rows.addAll(rows);
    }

    public List<EntryFilterItemInfo> getFilterRow() {
        return rows;
    }
}
