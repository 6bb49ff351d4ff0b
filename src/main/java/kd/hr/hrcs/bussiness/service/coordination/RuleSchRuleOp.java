/*
 * Operation plugin that writes a rule scheme's per-field rules inside the operation transaction.
 * saverule copies the rule fields and both rule entries from the scheme data onto the stored rule
 * of the field named in the CACHE_CURRENT_NODE option, creating that rule if none exists. rulecopy
 * deletes all field rules of the scheme and recreates them from the scheme whose id is in the
 * copyId option. A scheme without a key is rejected before either runs.
 */
package kd.hr.hrcs.bussiness.service.coordination;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 协作规则方案操作：saverule 保存当前字段的规则，rulecopy 复制源方案全部字段的规则
 */
public final class RuleSchRuleOp extends AbstractOperationServicePlugIn {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(RuleSchService.FIELD_RULE);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject sch : e.getDataEntities()) {
            Object schId = sch.getPkValue();
            // A scheme with no key, or key 0, has not been saved yet; field rules link to it by
            // id, so the operation is aborted.
            if (schId == null || DynamicObject.toLong(schId) == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先保存方案基础信息。", "RuleSchRuleOp_0", "hrmp-hrcs-opplugin"));
            }
            if ("saverule".equals(e.getOperationKey())) {
                // The option is a JSON tree node: its id is the field id and its name becomes the
                // rule's field name.
                saveRule(sch, JSON.parseObject(getOption().getVariableValue("CACHE_CURRENT_NODE")));
            } else if ("rulecopy".equals(e.getOperationKey())) {
                copyRule(DynamicObject.toLong(schId), Long.valueOf(getOption().getVariableValue("copyId")));
            }
        }
    }

    private void saveRule(DynamicObject sch, JSONObject node) {
        Long fieldId = node.getLong("id");
        DynamicObject rule = RuleSchService.getFieldRule(DynamicObject.toLong(sch.getPkValue()), fieldId);
        if (rule == null) {
            rule = helper.generateEmptyDynamicObject();
            rule.set("rulesch", sch.getPkValue());
            rule.set("field", fieldId);
        }
        rule.set("fieldname", node.getString("name"));
        for (String key : RuleSchService.RULE_FIELDS) {
            rule.set(key, sch.get(key));
        }
        for (String entryKey : RuleSchService.RULE_ENTRIES) {
            DynamicObjectCollection rows = rule.getDynamicObjectCollection(entryKey);
            // Stored rows are replaced rather than merged, so rows removed on the form also
            // disappear from the rule.
            rows.clear();
            for (DynamicObject row : sch.getDynamicObjectCollection(entryKey)) {
                // Each new row of the target entry type receives only the RULE_COLUMNS values,
                // mapped through column() to the old-prefixed names for the keep-old entry; row
                // ids are not carried over.
                DynamicObject copy = new DynamicObject(rows.getDynamicObjectType());
                for (String col : RuleSchService.RULE_COLUMNS) {
                    String name = RuleSchService.column(entryKey, col);
                    copy.set(name, row.get(name));
                }
                rows.add(copy);
            }
        }
        helper.saveOne(rule);
    }

    private void copyRule(long schId, Long copyId) {
        // Deleting first and then copying leaves the target with exactly the source's field rules.
        helper.deleteByFilter(new QFilter[] {new QFilter("rulesch", "=", schId)});
        for (DynamicObject source : helper.load(new QFilter[] {new QFilter("rulesch", "=", copyId)})) {
            DynamicObject copy = source.copy();
            // Clearing the ids of the copy and of its entry rows makes saveOne insert new records
            // instead of writing over the source's.
            copy.set("id", null);
            copy.set("rulesch", schId);
            for (String entryKey : RuleSchService.RULE_ENTRIES) {
                copy.getDynamicObjectCollection(entryKey).forEach(r -> r.set("id", null));
            }
            helper.saveOne(copy);
        }
    }
}
