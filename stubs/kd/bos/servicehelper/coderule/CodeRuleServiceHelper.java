// Stand-in for the host platform: code rules from the store's "bos_coderule" rows (entity, prefix,
// length, serial); each number drawn advances the rule's serial.
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {
    public static CodeRuleInfo getCodeRule(String entityName, DynamicObject data, String orgId) {
        List<DynamicObject> rules = host.Store.select("bos_coderule", new QFilter[] {new QFilter("entity", "=", entityName)}, null);
        if (rules.isEmpty()) {
            return null;
        }
        DynamicObject r = rules.get(0);
        return new CodeRuleInfo(r.getPkValue(), r.getString("prefix"), r.getInt("length"));
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject data) {
        if (rule == null) {
            return null;
        }
        DynamicObject r = host.Store.find("bos_coderule", rule.getId());
        long serial = r.getLong("serial") + 1;
        r.set("serial", serial);
        return rule.getPrefix() + String.format("%0" + Math.max(1, rule.getLength()) + "d", serial);
    }
}
