// Stand-in for the host platform: a combo field with its items (value -> caption) from the layout
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp(String name, String kind, Map<String, Object> items) {
        super(name, kind);
        items.forEach((k, v) -> this.items.put(k, String.valueOf(v)));
    }

    /** The caption of the item with this value, or null. */
    public String getItemByName(String value) {
        return items.get(value);
    }
}
