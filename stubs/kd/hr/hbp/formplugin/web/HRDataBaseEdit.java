// Stand-in for the host platform: the HR framework: base of edit plug-ins
package kd.hr.hbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

public class HRDataBaseEdit extends AbstractBasePlugIn {
    public Object getModelVal(String key) {
        return getModel().getValue(key);
    }

    public String getModelValStr(String key) {
        Object v = getModel().getValue(key);
        return v == null ? null : v.toString();
    }

    public void setModelVal(String key, Object value) {
        getModel().setValue(key, value);
    }

    public void setModelNullVal(String key) {
        getModel().setValue(key, null);
    }

    public void setMustInput(Control control) {
        if (control instanceof FieldEdit) {
            ((FieldEdit) control).setMustInput(true);
        }
    }

    public void setNotMustInput(Control control) {
        if (control instanceof FieldEdit) {
            ((FieldEdit) control).setMustInput(false);
        }
    }

    public void hide(String... keys) {
        getView().setVisible(Boolean.FALSE, keys);
    }

    public void show(String... keys) {
        getView().setVisible(Boolean.TRUE, keys);
    }
}
