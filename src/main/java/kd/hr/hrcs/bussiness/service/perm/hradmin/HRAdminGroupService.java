/*
 * Static helpers for administrator group pages: one writes a save entry to the operation log
 * stating whether a group's data range was added or changed and whether that worked, the other
 * sorts structure projects in place.
 */
package kd.hr.hrcs.bussiness.service.perm.hradmin;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.hr.hbp.business.service.operatelog.OperateLogService;

/**
 * HR管理员组服务
 */
public final class HRAdminGroupService {

    private HRAdminGroupService() {
    }

    /**
     * 记录管理员组保存的操作日志
     */
    public static void writeOpLog(boolean success, String isAddNew, String groupNumber, String appId) {
        // Only the exact string "true" means a new group; null or "TRUE" are logged as a change.
        String op = "true".equals(isAddNew) ? "新增" : "修改";
        OperateLogService.commonWriteLog(appId, "hrcs_admingroupdetail", "save",
                new MultiLangEnumBridge("保存", "HRAdminGroupService_0", "hrmp-hrcs-business"),
                new MultiLangEnumBridge(String.format("%s管理员组%s的数据范围%s", op, groupNumber, success ? "成功" : "失败"),
                        "HRAdminGroupService_1", "hrmp-hrcs-business"));
    }

    /**
     * 组织架构方案排序：按编码
     */
    public static void sorted(List<DynamicObject> structProjects) {
        // Plain string order, so "10" sorts before "9"; rows whose number is null go last instead
        // of failing.
        structProjects.sort(Comparator.comparing(it -> it.getString("number"), Comparator.nullsLast(Comparator.naturalOrder())));
    }
}
