package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * HR权限服务：当前用户所在管理员组的信息
 */
public final class HRPermServiceHelper {

    private HRPermServiceHelper() {
    }

    /**
     * 当前用户所在管理员组的最小层级（层级越小权限越大）；不在任何管理员组时为 -1
     */
    public static long getUserGroupMinLevel() {
        long min = -1L;
        for (DynamicObject row : userAdminGroups()) {
            long level = row.getLong("usergroup.level");
            if (min == -1L || level < min) {
                min = level;
            }
        }
        return min;
    }

    /**
     * 当前用户所在管理员组的“HR权限档案范围”：可管理的业务单元（组织）ID
     */
    public static List<Long> getUserPermFile() {
        List<Long> groupIds = new ArrayList<>(16);
        for (DynamicObject row : userAdminGroups()) {
            groupIds.add(row.getLong("usergroup.id"));
        }
        List<Long> orgIds = new ArrayList<>(16);
        DynamicObject[] files = new HRBaseServiceHelper("hrcs_admingroupfile").queryOriginalArray("org.id",
                new QFilter[] {new QFilter("admingroup.id", "in", groupIds)});
        for (DynamicObject file : files) {
            long orgId = file.getLong("org.id");
            if (!orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }

    private static DynamicObject[] userAdminGroups() {
        return new HRBaseServiceHelper("perm_useradmingroup").query("id,usergroup.id,usergroup.level",
                new QFilter[] {new QFilter("user.id", "=", RequestContext.get().getCurrUserId())});
    }
}
