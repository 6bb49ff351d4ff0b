/*
 * One row of the user-permission sheet, with nested types for business functions, dimensions and
 * three kinds of rule rows. The three rule sets start as empty HashSets and rely on the nested
 * rule classes' array-based equality, so adding the same rule twice keeps one entry. Dimension
 * values are carried as DimValueBean lists, both for the whole dimension and for each structure
 * project.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.hr.hrcs.common.model.perminit.DimValueBean;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 用户权限表的一行：成员、权限档案组织、角色、有效期、职能（维度、业务单元）、数据规则、基础资料数据范围、字段权限
 */
public class MemberRoleSheet {
    private String roleId;
    private String roleNumber;
    private String roleName;
    private String roleProperty;
    private String memberId;
    private String memberNumber;
    private String memberName;
    private String orgId;
    private String orgNumber;
    private String orgName;
    private String customEnable;
    private Date validStart;
    private Date validEnd;
    private Long memberRoleRelateId;
    /**
     * Unlike the rule sets below, this is not initialized, so it stays null until setFuns runs.
     */
    private Set<FunctionType> funs;
    /**
     * A set rather than a list: rule objects compare by content, so duplicate rules collapse into
     * one entry.
     */
    private Set<DataRule> dataRules = new HashSet<>();
    private Set<BaseDataRule> baseDataRules = new HashSet<>();
    private Set<FieldPerm> fieldPerms = new HashSet<>();

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleProperty() {
        return roleProperty;
    }

    public void setRoleProperty(String roleProperty) {
        this.roleProperty = roleProperty;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getCustomEnable() {
        return customEnable;
    }

    public void setCustomEnable(String customEnable) {
        this.customEnable = customEnable;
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

    public Long getMemberRoleRelateId() {
        return memberRoleRelateId;
    }

    public void setMemberRoleRelateId(Long memberRoleRelateId) {
        this.memberRoleRelateId = memberRoleRelateId;
    }

    public Set<FunctionType> getFuns() {
        return funs;
    }

    public void setFuns(Set<FunctionType> funs) {
        this.funs = funs;
    }

    public Set<DataRule> getDataRules() {
        return dataRules;
    }

    /**
     * Keeps the passed set object itself, so later changes the caller makes to that set also show
     * up here; the same holds for the other set setters.
     */
    public void setDataRules(Set<DataRule> dataRules) {
        this.dataRules = dataRules;
    }

    public Set<BaseDataRule> getBaseDataRules() {
        return baseDataRules;
    }

    public void setBaseDataRules(Set<BaseDataRule> baseDataRules) {
        this.baseDataRules = baseDataRules;
    }

    public Set<FieldPerm> getFieldPerms() {
        return fieldPerms;
    }

    public void setFieldPerms(Set<FieldPerm> fieldPerms) {
        this.fieldPerms = fieldPerms;
    }

    /**
     * 业务职能：ID、名称、业务单元（组织编码，组织名称，包含下级）、维度
     */
    public static class FunctionType {
        /**
         * id and name are fixed at construction, while the org set and dimension list can be
         * replaced. The class does not override equals, so two functions match only when they are
         * the same object.
         */
        private final Long id;
        private final String name;
        /**
         * Triple compares by value, so an org with the same code, name and sub-org flag appears
         * once.
         */
        private Set<Triple<String, String, Boolean>> buOrgs;
        private List<Dim> dims;

        /**
         * Stores the given set and list themselves, not copies.
         */
        public FunctionType(Long id, String name, Set<Triple<String, String, Boolean>> buOrgs, List<Dim> dims) {
            this.id = id;
            this.name = name;
            this.buOrgs = buOrgs;
            this.dims = dims;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Set<Triple<String, String, Boolean>> getBuOrgs() {
            return buOrgs;
        }

        public void setBuOrgs(Set<Triple<String, String, Boolean>> buOrgs) {
            this.buOrgs = buOrgs;
        }

        public List<Dim> getDims() {
            return dims;
        }

        public void setDims(List<Dim> dims) {
            this.dims = dims;
        }

        /**
         * Copies the org set and dimension list into new collections but shares their elements.
         * Adding or removing entries on the copy leaves the original alone, but changing a Dim's
         * groupId through the copy also changes it in the original.
         */
        @Override
        public FunctionType clone() {
            return new FunctionType(id, name, new HashSet<>(buOrgs), new ArrayList<>(dims));
        }
    }

    /**
     * 维度：维度组、维度、结构方案（编码，名称，值）、是否全部、维度值
     */
    public static class Dim {
        /**
         * The only mutable field in Dim; everything else is fixed at construction. Dim has no
         * equals override, so two Dims match only when they are the same object.
         */
        private long groupId;
        private final long dimId;
        private final String name;
        private final String number;
        private final int enable;
        private final String dataSource;
        private final Set<Triple<String, String, List<DimValueBean>>> structProject;
        private final boolean isAll;
        private final List<DimValueBean> values;

        /**
         * The structure-project set and the values list are stored as given, not copied.
         */
        public Dim(long groupId, long dimId, String name, String number, int enable, String dataSource,
                   Set<Triple<String, String, List<DimValueBean>>> structProject, boolean isAll, List<DimValueBean> values) {
            this.groupId = groupId;
            this.dimId = dimId;
            this.name = name;
            this.number = number;
            this.enable = enable;
            this.dataSource = dataSource;
            this.structProject = structProject;
            this.isAll = isAll;
            this.values = values;
        }

        public long getGroupId() {
            return groupId;
        }

        public void setGroupId(long groupId) {
            this.groupId = groupId;
        }

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }

        public Set<Triple<String, String, List<DimValueBean>>> getStructProject() {
            return structProject;
        }

        public boolean isAll() {
            return isAll;
        }

        public List<DimValueBean> getValues() {
            return values;
        }
    }

    /**
     * 数据规则
     */
    public static class DataRule {
        /**
         * Kept in sheet column order: the permission item ID goes last, after the rule name,
         * although the constructor takes it before the item number.
         */
        final String[] cells;

        public DataRule(String appNumber, String appName, String entityNumber, String entityName, String permItemId,
                        String permItemNumber, String permItemName, String dataRuleNumber, String dataRuleName) {
            this.cells = new String[]{appNumber, appName, entityNumber, entityName, permItemNumber, permItemName,
                    dataRuleNumber, dataRuleName, permItemId};
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash code both use the whole array, so two rules match only when all
            // nine strings match, with null equal to null.
            return o instanceof DataRule && java.util.Arrays.equals(cells, ((DataRule) o).cells);
        }

        @Override
        public int hashCode() {
            return java.util.Arrays.hashCode(cells);
        }
    }

    /**
     * 基础资料数据范围
     */
    public static class BaseDataRule {
        final String[] cells;

        public BaseDataRule(String appNumber, String appName, String entityNumber, String entityName, String propKey,
                            String propEntityName, String bdRuleNumber, String bdRuleName) {
            // Eight strings in constructor order; as with DataRule, equality is by the full array.
            this.cells = new String[]{appNumber, appName, entityNumber, entityName, propKey, propEntityName, bdRuleNumber, bdRuleName};
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof BaseDataRule && java.util.Arrays.equals(cells, ((BaseDataRule) o).cells);
        }

        @Override
        public int hashCode() {
            return java.util.Arrays.hashCode(cells);
        }
    }

    /**
     * 字段权限
     */
    public static class FieldPerm {
        final String[] cells;

        public FieldPerm(String appNumber, String appName, String entityNumber, String entityName, String fieldNumber,
                         String fieldName, boolean noView, boolean noEdit) {
            // The two flags are stored as the strings true or false, so every column is a string
            // and the flags take part in equality.
            this.cells = new String[]{appNumber, appName, entityNumber, entityName, fieldNumber, fieldName,
                    String.valueOf(noView), String.valueOf(noEdit)};
        }

        @Override
        public boolean equals(Object o) {
            // deepEquals on two String arrays compares element by element, consistent with
            // Arrays.hashCode below.
            return o instanceof FieldPerm && Objects.deepEquals(cells, ((FieldPerm) o).cells);
        }

        @Override
        public int hashCode() {
            return java.util.Arrays.hashCode(cells);
        }
    }
}
