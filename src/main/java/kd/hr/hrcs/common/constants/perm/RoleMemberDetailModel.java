/*
 * Member detail for a role assignment: permission file id, validity start and end, a customEnable
 * status string and a scheme id, all set only in the constructor and exposed by getters. The Date
 * objects are kept by reference.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.Date;

/**
 * 角色成员明细：权限档案、有效期、数据状态(customenable)和动态方案
 */
public class RoleMemberDetailModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private long permFileId;
    private Date validStart;
    private Date validEnd;
    private String customEnable;
    private long schemeId;

    public RoleMemberDetailModel(long permFileId, Date validStart, Date validEnd, String customEnable, long schemeId) {
        this.permFileId = permFileId;
        this.validStart = validStart;
        this.validEnd = validEnd;
        this.customEnable = customEnable;
        this.schemeId = schemeId;
    }

    public long getPermFileId() {
        return permFileId;
    }

    public Date getValidStart() {
        return validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public String getCustomEnable() {
        return customEnable;
    }

    public long getSchemeId() {
        return schemeId;
    }
}
