/*
 * Reads HR admin group data scopes: the saved structure-and-org ranges of one group, and every HR
 * business-unit category as a map of string fields. The two shared helpers are public, so other
 * code can query the range and category-org entities directly.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.hradmin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * HR管理员组数据范围
 */
public class HRAdminGroupPermHelper {

    /** 管理员组组织架构范围：admingroup, struct, adminorg */
    public static final HRBaseServiceHelper RANGE_SERVICE = new HRBaseServiceHelper("hrcs_admingrouprange");

    /** 管理员组职能类型组织范围：admingroup, buca, org */
    public static final HRBaseServiceHelper BUCA_SERVICE = new HRBaseServiceHelper("hrcs_admingroupbuca");

    /**
     * 管理员组已保存的组织架构范围
     */
    public static DynamicObject[] queryDataRange(long adminGroupId) {
        return RANGE_SERVICE.query("struct,adminorg", new QFilter[] {new QFilter("admingroup.id", "=", adminGroupId)});
    }

    /**
     * 全部HR业务单元类别（职能类型）：id → {id, number, name, orgfunc, apps}
     */
    public Map<String, Map<String, Object>> getAllHrBuCaMap() {
        Map<String, Map<String, Object>> map = new LinkedHashMap<>(16);
        // Rows come back ordered by number, and the LinkedHashMap keeps that order.
        for (DynamicObject row : new HRBaseServiceHelper("hbss_hrbuca").query("id,number,name,orgfunc,apps", null, "number")) {
            Map<String, Object> item = new LinkedHashMap<>(8);
            for (String key : new String[] {"id", "number", "name", "orgfunc", "apps"}) {
                // Each field is stored as its toString text, and a null field stays null.
                item.put(key, row.get(key) == null ? null : row.get(key).toString());
            }
            map.put(row.getString("id"), item);
        }
        return map;
    }
}
