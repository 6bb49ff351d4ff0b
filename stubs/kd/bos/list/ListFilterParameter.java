// Stand-in for the host platform: the filters a list is opened with
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public ListFilterParameter() {
    }

    public ListFilterParameter(QFilter filter, String orderBy) {
        this.filter = filter;
        this.orderBy = orderBy;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** The filter and the list of filters together. */
    public List<QFilter> all() {
        List<QFilter> l = new ArrayList<>();
        if (filter != null) {
            l.add(filter);
        }
        l.addAll(qFilters);
        return l;
    }
}
