/*
 * Lists every property of every entity in a main entity type as a map of field_id and field_name
 * for a field picker page.
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * 字段选择页：实体的字段（field_id 字段标识, field_name 字段名称）
 */
public class ChoiceFieldPageCustomQueryService {
    public List<Map<String, Object>> parseProperty(MainEntityType type) {
        List<Map<String, Object>> fields = new ArrayList<>();
        // Properties of all entities returned by getAllEntities are flattened into one list in
        // iteration order; identical property names are not merged.
        for (DynamicObjectType t : type.getAllEntities().values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                Map<String, Object> field = new HashMap<>(4);
                ILocaleString caption = p.getDisplayName();
                field.put("field_id", p.getName());
                // The localized caption is used when present; a missing caption or a null locale
                // value falls back to the property name, so a field without a caption shows its
                // key.
                field.put("field_name", caption == null || caption.getLocaleValue() == null ? p.getName() : caption.getLocaleValue());
                fields.add(field);
            }
        }
        return fields;
    }
}
