// Stand-in for the host platform: the filter columns an entity offers to a filter grid
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityTypeUtil {
    private static final EntityTypeUtil INSTANCE = new EntityTypeUtil();

    public static EntityTypeUtil getInstance() {
        return INSTANCE;
    }

    /** One column per field; a base data field gives its number and name columns. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicProperty) || p instanceof DynamicCollectionProperty) {
                continue;
            }
            DynamicProperty dp = (DynamicProperty) p;
            String caption = dp.getDisplayName().getLocaleValue();
            if (dp.getRefEntity() != null) {
                columns.add(column(p.getName() + ".number", caption + ".编码", "text"));
                columns.add(column(p.getName() + ".name", caption + ".名称", "text"));
            } else {
                columns.add(column(p.getName(), caption, dp.getKind()));
            }
        }
        return columns;
    }

    private static Map<String, Object> column(String fieldName, String caption, String type) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("fieldName", fieldName);
        c.put("fieldCaption", caption);
        c.put("type", type);
        return c;
    }
}
