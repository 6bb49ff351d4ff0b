// Stand-in for the host platform: the rule engine's parameters of an entity: one per field, with
// number ALIAS.ENTITY.FIELD (base data fields end in ".id"), text, mustinput and type.
package kd.bos.ext.hr.ruleengine.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class ParamsUtil {
    public static List<Map<String, String>> initParamAndType(MainEntityType type, String entityName, String alias, String parent, Object option) {
        List<Map<String, String>> params = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicProperty) || p instanceof DynamicCollectionProperty || "id".equals(p.getName())) {
                continue;
            }
            DynamicProperty dp = (DynamicProperty) p;
            boolean ref = dp.getRefEntity() != null;
            Map<String, String> m = new HashMap<>();
            m.put("number", alias + "." + type.getName() + "." + dp.getName() + (ref ? ".id" : ""));
            m.put("text", dp.getDisplayName() == null ? dp.getName() : dp.getDisplayName().getLocaleValue());
            m.put("mustinput", String.valueOf(dp.isMustInput()));
            m.put("type", ref ? "DynamicObject" : dp.getPropertyType().getSimpleName());
            params.add(m);
        }
        return params;
    }
}
