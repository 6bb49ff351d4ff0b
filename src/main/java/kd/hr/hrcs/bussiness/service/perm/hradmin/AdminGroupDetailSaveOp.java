/*
 * Runs inside the save transaction once per saved admin group detail and reads the saveVar option
 * to decide which range tables to rebuild for the group. Each rebuild first deletes all of the
 * group's rows, then inserts one row per selected value through save; an unset flag leaves its
 * table untouched. After the rebuilds, the group's function-type ranges are read back and returned
 * as the baseline, even when no flag was set.
 */
package kd.hr.hrcs.bussiness.service.perm.hradmin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.hradmin.HRAdminGroupPermHelper;

/**
 * 管理员组数据范围保存（hrcs_admin_group_detail 的 save）。变量 saveVar 标明变化：org_change 时按组织架构分录
 * 重写 hrcs_admingrouprange，biz_changeHR 时按 &lt;id&gt;_BizDatasHR 重写 hrcs_admingroupfile，bu_change 时按
 * 职能类型分录重写 hrcs_admingroupbuca。自定义结果返回 org_change 与新的职能类型范围基线 orignBuData&lt;id&gt;。
 */
public class AdminGroupDetailSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // saveVar is a JSON map of string values; a flag counts only when its value is the string
        // true.
        Map<?, ?> saveVar = SerializationUtils.fromJsonString(getOption().getVariableValue("saveVar"), Map.class);
        for (DynamicObject data : e.getDataEntities()) {
            long groupId = data.getLong("usergroup.id");
            QFilter[] ofGroup = {new QFilter("admingroup.id", "=", groupId)};
            if ("true".equals(saveVar.get("org_change"))) {
                HRAdminGroupPermHelper.RANGE_SERVICE.deleteByFilter(ofGroup);
                for (DynamicObject row : data.getDynamicObjectCollection("orgentry")) {
                    String orgRange = row.getString("orgrange");
                    // orgrange holds org ids joined by semicolons; for example 11;12; gives rows
                    // for 11 and 12, the empty last piece is skipped, and a null range adds
                    // nothing.
                    for (String orgId : orgRange == null ? new String[0] : orgRange.split(";")) {
                        if (!orgId.isEmpty()) {
                            // Each admin org is loaded by id, and the row's struct is repeated on
                            // every org of that row.
                            save(HRAdminGroupPermHelper.RANGE_SERVICE, groupId, "struct", row.getDynamicObject("struct"), "adminorg",
                                    new HRBaseServiceHelper("haos_adminorghrf7").queryOne(Long.valueOf(orgId)));
                        }
                    }
                }
                getOperationResult().getCustomData().put("org_change", "true");
            }
            if ("true".equals(saveVar.get("biz_changeHR"))) {
                HRBaseServiceHelper fileService = new HRBaseServiceHelper("hrcs_admingroupfile");
                fileService.deleteByFilter(ofGroup);
                Object bizDatas = saveVar.get(groupId + "_BizDatasHR");
                // The list is read from the key groupId_BizDatasHR, the same key the page uses for
                // its working selection; a missing list only clears the table.
                for (String orgId : bizDatas == null ? java.util.Collections.<String>emptyList()
                        : SerializationUtils.<String>fromJsonStringToList(bizDatas.toString(), String.class)) {
                    save(fileService, groupId, "org", new HRBaseServiceHelper("bos_org").queryOne(Long.valueOf(orgId)), null, null);
                }
            }
            if ("true".equals(saveVar.get("bu_change"))) {
                HRAdminGroupPermHelper.BUCA_SERVICE.deleteByFilter(ofGroup);
                for (DynamicObject row : data.getDynamicObjectCollection("buentry")) {
                    // One row is written for each pair of function type and org picked in the
                    // multi-select column; fbasedataid holds the picked org.
                    for (DynamicObject org : row.getDynamicObjectCollection("bucarange")) {
                        save(HRAdminGroupPermHelper.BUCA_SERVICE, groupId, "buca", row.getDynamicObject("butype"),
                                "org", org.getDynamicObject("fbasedataid"));
                    }
                }
            }
            // The baseline is queried after the deletes and inserts in the same transaction, so it
            // shows the new rows, grouped by function type id in query order.
            Map<String, List<Object>> baseline = new java.util.LinkedHashMap<>();
            for (DynamicObject row : HRAdminGroupPermHelper.BUCA_SERVICE.queryOriginalArray("buca,org", ofGroup)) {
                baseline.computeIfAbsent(row.getString("buca"), k -> new java.util.ArrayList<>()).add(row.get("org"));
            }
            getOperationResult().getCustomData().put("orignBuData" + groupId, SerializationUtils.toJsonString(baseline));
        }
    }

    /**
     * Builds one row linked to the admin group; a null field2 stores only the first field, as for
     * the file rows.
     */
    private static void save(HRBaseServiceHelper service, long groupId, String field1, DynamicObject value1, String field2, DynamicObject value2) {
        DynamicObject row = service.generateEmptyDynamicObject();
        row.set("admingroup", new HRBaseServiceHelper("perm_admingroup").queryOne(groupId));
        row.set(field1, value1);
        if (field2 != null) {
            row.set(field2, value2);
        }
        service.saveOne(row);
    }
}
