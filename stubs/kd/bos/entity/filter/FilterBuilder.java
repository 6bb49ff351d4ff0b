// Stand-in for the host platform: turns a filter condition into QFilters. Compare types: 67 equals,
// 1 like, 10 / 11 / 12 / 13 greater, greater or equal, less, less or equal, 9 in, 36 is null.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private final List<QFilter> filters = new ArrayList<>();

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        filters.clear();
        for (EntryFilterItemInfo row : condition.getFilterRow()) {
            Object v = row.getValue();
            Object one = v instanceof List && ((List<?>) v).size() == 1 ? ((List<?>) v).get(0) : v;
            switch (String.valueOf(row.getCompareType())) {
                case "1":
                    filters.add(new QFilter(row.getPropName(), "like", "%" + one + "%"));
                    break;
                case "10":
                    filters.add(new QFilter(row.getPropName(), ">", one));
                    break;
                case "11":
                    filters.add(new QFilter(row.getPropName(), ">=", one));
                    break;
                case "12":
                    filters.add(new QFilter(row.getPropName(), "<", one));
                    break;
                case "13":
                    filters.add(new QFilter(row.getPropName(), "<=", one));
                    break;
                case "9":
                    filters.add(new QFilter(row.getPropName(), "in", v instanceof Collection ? v : one));
                    break;
                case "36":
                    filters.add(new QFilter(row.getPropName(), "is null", null));
                    break;
                default:
                    filters.add(new QFilter(row.getPropName(), "=", one));
            }
        }
    }

    public List<QFilter> getQFilters() {
        return filters;
    }
}
