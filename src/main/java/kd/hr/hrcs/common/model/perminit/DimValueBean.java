/*
 * Serializable value object for one dimension value in a role's permission data;
 * MemberRoleSheet.Dim keeps lists of it for the whole dimension and for each structure project. It
 * has no logic: the five-argument constructor fills the identifying parts, and the name and code
 * stay null until their setters run.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * 维度值：维度、值（ID 或动态条件 ID）、值类型（"2" 动态条件）、名称、编码、是否包含下级
 */
public class DimValueBean implements Serializable {
    /**
     * Fixed version ID, so serialized instances keep deserializing while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    private Long dimId;
    private String dimVal;
    private String dimValName;
    private String dimValCode;
    private String valueType;
    private boolean containsSub;
    private Long dynacondId;

    public DimValueBean() {
    }

    /**
     * This is the only place dimId can be set, since it has no setter; dimValName and dimValCode
     * are left null here.
     */
    public DimValueBean(Long dimId, String dimVal, String valueType, boolean containsSub, Long dynacondId) {
        this.dimId = dimId;
        this.dimVal = dimVal;
        this.valueType = valueType;
        this.containsSub = containsSub;
        this.dynacondId = dynacondId;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getDimVal() {
        return dimVal;
    }

    public void setDimVal(String dimVal) {
        this.dimVal = dimVal;
    }

    public String getDimValName() {
        return dimValName;
    }

    public void setDimValName(String dimValName) {
        this.dimValName = dimValName;
    }

    public String getDimValCode() {
        return dimValCode;
    }

    public void setDimValCode(String dimValCode) {
        this.dimValCode = dimValCode;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public void setDynacondId(Long dynacondId) {
        this.dynacondId = dynacondId;
    }
}
