// Stand-in for the host platform: design metadata of a field control
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class FieldAp extends ControlAp {
    private Object field;
    private boolean fireUpdEvt;
    private boolean showTitle = true;
    private boolean f7MultipleSelect;
    private LocaleString width;

    public void setField(Object field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    /**
     * In this stub the style is dropped, so it never reaches the map that createControl builds;
     * the platform's FieldAp keeps the style it is given.
     */
    public void setStyle(Style style) {
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put("type", field == null ? "field" : field.getClass().getSimpleName());
        m.put("fireupdevt", fireUpdEvt);
        m.put("showtitle", showTitle);
        m.put("multiselect", f7MultipleSelect);
        if (width != null) {
            m.put("width", width.toString());
        }
        return m;
    }
}
