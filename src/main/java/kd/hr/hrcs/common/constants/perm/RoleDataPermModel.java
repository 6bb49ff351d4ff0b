package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;

/**
 * 角色在一个HR业务单元职能下的数据权限
 */
public class RoleDataPermModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String roleId;
    private String hrBuCaFuncId;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getHrBuCaFuncId() {
        return hrBuCaFuncId;
    }

    public void setHrBuCaFuncId(String hrBuCaFuncId) {
        this.hrBuCaFuncId = hrBuCaFuncId;
    }
}
