/*
 * Holds one shared data-service helper for each permission-related entity, created once when the
 * class loads. Other helpers in this package, such as RoleMemberAssignSaveService and the org-tree
 * helpers, query through these fields instead of building their own helper per call. The private
 * constructor prevents instances.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 权限相关实体的数据服务
 */
public final class PermDBServiceHelper {
    /** 角色（hrcs_role）：id, property */
    public static final HRBaseServiceHelper roleDBService = new HRBaseServiceHelper("hrcs_role");
    /** 角色-业务职能（hrcs_rolebucafunc）：role, hrbucafunc */
    public static final HRBaseServiceHelper roleBucafuncDBService = new HRBaseServiceHelper("hrcs_rolebucafunc");
    /** 角色维度组（hrcs_roledimgrp）：role, bucafunc, entry(dimension, structproject, isall, dimval, valtype, dynacond, containssub) */
    public static final HRBaseServiceHelper roleDimGrpDBService = new HRBaseServiceHelper("hrcs_roledimgrp");
    /** 用户角色维度组（hrcs_userroledimgrp）：userrolerelat, bucafunc, entry 同角色维度组 */
    public static final HRBaseServiceHelper userRoleDimGrpDBService = new HRBaseServiceHelper("hrcs_userroledimgrp");
    /** 行政组织结构（haos_adminorgstruct）：adminorg, structproject, structlongnumber */
    public static final HRBaseServiceHelper adminOrgStructDBService = new HRBaseServiceHelper("haos_adminorgstruct");
    /** 行政组织（haos_adminorgdetail） */
    public static final HRBaseServiceHelper adminOrgDetailDBService = new HRBaseServiceHelper("haos_adminorgdetail");

    private PermDBServiceHelper() {
    }
}
