// Stand-in for the host platform: a filter grid's lookup on a field is about to open
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
