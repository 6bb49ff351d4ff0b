// Stand-in for the host platform: a field editor
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private String fieldKey;

    public String getFieldKey() {
        return fieldKey == null ? key : fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setMustInput(boolean mustInput) {
        ui().put("mustinput", mustInput);
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return ((kd.bos.entity.MainEntityType) getModel().getDataEntityType()).findProperty(getFieldKey());
    }
}
