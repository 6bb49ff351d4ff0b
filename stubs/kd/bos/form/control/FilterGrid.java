// Stand-in for the host platform: a filter grid: the entity and columns it offers, the condition the user built, and the
// lookups it opens on a field (the filter event, then the lookup event for listeners of both kinds)
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class FilterGrid extends Control {
    private final List<BeforeFilterF7SelectListener> listeners = new ArrayList<>();
    private final FilterGridState state = new FilterGridState();
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener l) {
        listeners.add(l);
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        ((FormView) getView()).ui(getKey()).put("entity", entityNumber);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        this.filterColumns = columns;
        List<Object> names = new ArrayList<>();
        columns.forEach(c -> names.add(c.get("fieldName")));
        ((FormView) getView()).ui(getKey()).put("columns", names);
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void SetValue(FilterCondition condition) {
        state.condition = condition;
        ((FormView) getView()).ui(getKey()).put("condition", JSON.toJSONString(condition));
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    /** The user opens the lookup of a field of the grid: returns what the lookup list gets. */
    public ListShowParameter f7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        for (BeforeFilterF7SelectListener l : new ArrayList<>(listeners)) {
            l.beforeF7Select(e);
            if (l instanceof BeforeF7SelectListener) {
                ((BeforeF7SelectListener) l).beforeF7Select(new BeforeF7SelectEvent(this, null, -1, p));
            }
        }
        p.getCustomParams().putAll(e.getCustomParams());
        ((FormView) getView()).log("f7 " + getKey() + " " + fieldName + " lookup " + p.isLookUp() + " params " + JSON.toJSONString(p.getCustomParams(), com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue));
        return p;
    }

    public static class FilterGridState {
        private FilterCondition condition;

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
