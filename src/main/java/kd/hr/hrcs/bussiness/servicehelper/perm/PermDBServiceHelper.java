package kd.hr.hrcs.bussiness.servicehelper.perm;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 权限模块用到的实体数据服务
 */
public final class PermDBServiceHelper {

    /** HR角色（属性、角色分组） */
    public static final HRBaseServiceHelper roleDBService = new HRBaseServiceHelper("hrcs_role");
    /** 角色的HR业务单元职能 */
    public static final HRBaseServiceHelper roleBucafuncDBService = new HRBaseServiceHelper("hrcs_rolebucafunc");
    /** 用户角色维度组 */
    public static final HRBaseServiceHelper userRoleDimGrpDBService = new HRBaseServiceHelper("hrcs_userroledimgrp");
    /** 角色维度组 */
    public static final HRBaseServiceHelper roleDimGrpDBService = new HRBaseServiceHelper("hrcs_roledimgrp");
    /** 行政组织 */
    public static final HRBaseServiceHelper adminOrgDetailDBService = new HRBaseServiceHelper("haos_adminorgdetail");
    /** 行政组织结构（adminorg、structproject、structlongnumber） */
    public static final HRBaseServiceHelper adminOrgStructDBService = new HRBaseServiceHelper("haos_adminorgstruct");

    private PermDBServiceHelper() {
    }
}
