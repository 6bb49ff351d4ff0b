/*
 * Answers questions about the HR admin groups of the current request's user: the lowest group
 * level, the business units in the groups' permission files, the administrative orgs in given
 * structure projects, and the units that carry an org function. Every public method starts from
 * userAdminGroups, which runs a new query on each call. getAdminGroupFunc builds on
 * getUserPermFile, so it runs both of those queries and then its own.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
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
        // -1 means no row has been seen yet, and it is also the result when the user is in no
        // group. For levels 3, 1, 2 the loop keeps 3, then 1, and returns 1.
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
            // Each org id is kept once, in first-seen order, so two groups that share a unit yield
            // it only once.
            if (!orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }

    /**
     * 当前用户所在管理员组在指定组织结构方案下的行政组织范围
     */
    public static Collection<Long> getAdminGroupOrgTeams(List<Long> structProjectIds) {
        List<Long> groupIds = new ArrayList<>(16);
        for (DynamicObject row : userAdminGroups()) {
            groupIds.add(row.getLong("usergroup.id"));
        }
        // A set drops org ids repeated across groups, so the result has no defined order.
        Collection<Long> orgIds = new HashSet<>(16);
        for (DynamicObject range : new HRBaseServiceHelper("hrcs_admingrouprange").queryOriginalArray("adminorg.id",
                new QFilter[] {new QFilter("admingroup.id", "in", groupIds), new QFilter("struct.id", "in", structProjectIds)})) {
            orgIds.add(range.getLong("adminorg.id"));
        }
        return orgIds;
    }

    /**
     * 当前用户可管理的、具有该组织职能的业务单元
     */
    public static List<Long> getAdminGroupFunc(long orgFuncId) {
        List<Long> orgIds = getUserPermFile();
        List<Long> result = new ArrayList<>(orgIds.size());
        // Only units returned by getUserPermFile are checked, and orgfunc is matched as text that
        // contains the id anywhere.
        for (DynamicObject org : new HRBaseServiceHelper("bos_org").queryOriginalArray("id",
                new QFilter[] {new QFilter("id", "in", orgIds), new QFilter("orgfunc", "like", "%" + orgFuncId + "%")})) {
            result.add(org.getLong("id"));
        }
        return result;
    }

    /**
     * Returns one row per group membership of the current request's user, and the public methods
     * read usergroup.id or usergroup.level from these rows.
     */
    private static DynamicObject[] userAdminGroups() {
        return new HRBaseServiceHelper("perm_useradmingroup").query("id,usergroup.id,usergroup.level",
                new QFilter[] {new QFilter("user.id", "=", RequestContext.get().getCurrUserId())});
    }
}
