/*
 * Finds the roles a user may view in two queries: first the admin groups whose user entries list
 * the user, then the roles whose creator is the user or whose creating admin group is one of those
 * groups.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.role;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 角色权限
 */
public final class HRRolePermHelper {
    private HRRolePermHelper() {
    }

    /**
     * 用户可查看的角色：用户创建的角色，及用户所在管理员组创建的角色
     */
    public static Set<String> queryViewableRoles(long userId) {
        Set<Object> groups = Arrays.stream(new HRBaseServiceHelper("perm_admingroup").query("id",
                        new QFilter[]{new QFilter("userentry.user", "=", userId)}))
                .map(DynamicObject::getPkValue).collect(Collectors.toSet());
        QFilter filter = new QFilter("creator", "=", userId).or(new QFilter("createadmingrp", "in", groups));
        // Role ids come back as strings in a set, so duplicates merge.
        return Arrays.stream(new HRBaseServiceHelper("hrcs_role").query("id", new QFilter[]{filter}))
                .map(row -> row.getString("id")).collect(Collectors.toSet());
    }
}
