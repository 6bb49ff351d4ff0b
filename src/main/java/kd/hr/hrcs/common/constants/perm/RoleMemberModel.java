/*
 * One role id with the member details to assign; details start as an empty mutable list and the
 * getter returns that live list, so callers add to it directly.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个角色及其待分配成员
 */
public class RoleMemberModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String roleId;
    private List<RoleMemberDetailModel> details = new ArrayList<>();

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public List<RoleMemberDetailModel> getDetails() {
        return details;
    }

    public void setDetails(List<RoleMemberDetailModel> details) {
        this.details = details;
    }
}
