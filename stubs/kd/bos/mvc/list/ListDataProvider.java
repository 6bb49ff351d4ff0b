// Stand-in for the host platform: the data source of a list; the default reads the store
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private final QueryResult queryResult = new QueryResult();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** The rows of the list's entity that meet the filters, from start, at most limit of them. */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = host.Store.select(entityId, qFilters.toArray(new QFilter[0]), orderByExpr);
        DynamicObjectCollection page = new DynamicObjectCollection(host.Meta.typeOrNew(entityId), null);
        for (int i = start; i < rows.size() && i < start + limit; i++) {
            page.add(rows.get(i).copy());
        }
        queryResult.setDataCount(rows.size());
        queryResult.setCollection(page);
        return page;
    }
}
