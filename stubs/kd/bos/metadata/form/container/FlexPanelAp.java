// Stand-in for the host platform: design metadata of a flex panel and its child controls
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        items.forEach(i -> children.add(i.createControl()));
        m.put("items", children);
        return m;
    }
}
