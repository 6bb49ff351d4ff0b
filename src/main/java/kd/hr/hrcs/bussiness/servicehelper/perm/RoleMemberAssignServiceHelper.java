/*
 * Helpers for the role-member assignment page: taking the per-role edit lock, reading the
 * perm_role and HR role records, counting and paging the role's user relations, and showing who
 * holds a data lock. The count and page queries both go through roleFilters, so they apply the
 * same caller filters plus the role condition.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 角色成员分配服务
 */
public final class RoleMemberAssignServiceHelper {

    private static final String USER_ROLE_RELAT = "hrcs_userrolerelat";

    private RoleMemberAssignServiceHelper() {
    }

    /**
     * 编辑状态下占用角色成员分配锁；锁被其他用户占用时以查看状态打开
     */
    public static void roleAssignMembHandleLock(IFormView view) {
        String roleId = (String) view.getFormShowParameter().getCustomParam("roleId");
        // The method returns early without a roleId, or when an earlier call has already switched
        // the page to view status, so the lock is not requested twice.
        if (roleId == null || "1".equals(view.getPageCache().get("viewStatus"))) {
            return;
        }
        StringBuilder holder = new StringBuilder();
        // MutexHelper fills holder with the lock holder, and that text is formatted into the tip.
        if (!MutexHelper.require(view, "hrcs_rolememassign", roleId, "modify", true, holder)) {
            // Without the lock the page becomes read-only, and the cache flag stops later calls
            // from retrying.
            view.setStatus(OperationStatus.VIEW);
            view.getPageCache().put("viewStatus", "1");
            view.showTipNotification(String.format(ResManager.loadKDString("角色成员正在被用户%s分配，以查看状态打开",
                    "RoleMemberAssignServiceHelper_0", "hrmp-hrcs-business"), holder));
        }
    }

    public static DynamicObject getPermRoleById(String roleId) {
        return new HRBaseServiceHelper("perm_role").queryOne("name,number", roleId);
    }

    /**
     * HR角色记录（属性、角色分组），不存在时为 null
     */
    public static DynamicObject getHRRoleById(String roleId) {
        return PermDBServiceHelper.roleDBService.queryOne("property,rolegrp,rolegrp.name", roleId);
    }

    public static int getUserCountByRole(String roleId, List<QFilter> filters) {
        return new HRBaseServiceHelper(USER_ROLE_RELAT).count("id", roleFilters(roleId, filters));
    }

    /**
     * 角色成员的一页（pageIndex 从0开始）
     */
    public static DynamicObject[] getUserInfoByRole(String roleId, List<QFilter> filters, String orderBy, int pageIndex, int pageRows) {
        // A null or blank orderBy becomes null, so no sort order is passed.
        String order = orderBy == null || orderBy.trim().isEmpty() ? null : orderBy.trim();
        return new HRBaseServiceHelper(USER_ROLE_RELAT).query("id,user,permfile,customenable,scheme,createtime,creator,"
                + "validstart,validend,sourcetype,initrecord", roleFilters(roleId, filters), order, pageIndex, pageRows);
    }

    private static QFilter[] roleFilters(String roleId, List<QFilter> filters) {
        // The caller's list is copied, so adding the role condition leaves it unchanged. A null
        // list means only the role filter applies.
        List<QFilter> all = new ArrayList<>(filters == null ? new ArrayList<>() : filters);
        all.add(new QFilter("role", "=", roleId));
        return all.toArray(new QFilter[0]);
    }

    /**
     * 数据互斥锁的当前占用人（字段 user）；未被占用时为空数组
     */
    public static DynamicObject[] mutexDataLockUser(String dataId, String entityOrFormId, String operationKey) {
        // A form id is resolved to its data entity name, because that is the name the lock is held
        // under.
        String entity = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityOrFormId).getName();
        Long userId = MutexHelper.holder(entity, operationKey, dataId);
        if (userId == null) {
            return new DynamicObject[0];
        }
        DynamicObject user = new HRBaseServiceHelper("bos_user").queryOne(userId);
        // The holder's user is wrapped in one in-memory bos_mutexlock row, so callers read the
        // field user as if from a lock-row query.
        DynamicObject row = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("bos_mutexlock"));
        row.set("user", user);
        return new DynamicObject[] {row};
    }
}
