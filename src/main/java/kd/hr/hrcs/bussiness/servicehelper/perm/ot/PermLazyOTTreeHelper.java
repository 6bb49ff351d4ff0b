/*
 * Loads one level of the administrative-org lazy tree: the direct children of an org in the given
 * structure projects, sorted by structure long number and converted to beans.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

/**
 * 行政组织懒加载树：逐级取下级组织
 */
public final class PermLazyOTTreeHelper {

    private PermLazyOTTreeHelper() {
    }

    /**
     * 组织在结构方案中的直接下级；showDisable 为 false 时不含停用组织
     */
    public static List<OrgTeamTreeBean> getHasAdminPermOrgList(Long parentOrgId, List<Long> structProjects, boolean showCompanyName, boolean showDisable) {
        List<QFilter> filters = HRPermCommonUtil.getBaseQFilterList();
        if (showDisable) {
            // When showDisable is true, the first entry of the base filter list is removed, so
            // that list's order decides which condition is dropped.
            filters.remove(0);
        }
        filters.add(new QFilter("parentorg.id", "=", parentOrgId));
        filters.add(new QFilter("structproject.id", "in", structProjects));
        return PermOTLazyTreeCommonHelper.toBeans(PermDBServiceHelper.adminOrgStructDBService.query(PermOTLazyTreeCommonHelper.FIELDS,
                HRPermCommonUtil.listToQFilters(filters), "structlongnumber"), showCompanyName);
    }
}
