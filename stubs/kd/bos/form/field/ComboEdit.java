// Stand-in for the host platform: a drop-down field editor
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        ui().put("items", items);
    }

    @SuppressWarnings("unchecked")
    public List<ComboItem> getComboItems() {
        return (List<ComboItem>) ui().get("items");
    }
}
