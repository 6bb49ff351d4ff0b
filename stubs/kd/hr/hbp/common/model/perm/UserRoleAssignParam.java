// Stand-in for the host platform: the HR framework's parameter of one user-role assignment
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;
import java.util.Date;

public class UserRoleAssignParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private String roleId;
    private Long permFileId;
    private Date validStart;
    private Date validEnd;
    private String customEnable;
    private Long schemeId;
    private String opType;
    private String sourceEntity;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getPermFileId() {
        return permFileId;
    }

    public void setPermFileId(Long permFileId) {
        this.permFileId = permFileId;
    }

    public Date getValidStart() {
        return validStart;
    }

    public void setValidStart(Date validStart) {
        this.validStart = validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(Date validEnd) {
        this.validEnd = validEnd;
    }

    public String getCustomEnable() {
        return customEnable;
    }

    public void setCustomEnable(String customEnable) {
        this.customEnable = customEnable;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }
}
