/*
 * Plain data holder for one entity field offered for contract variable mapping, with only getters
 * and setters. EntityFieldMappingListPlugin rebuilds lists of it from JSON, so its property names
 * must match the JSON keys.
 */
package kd.hr.hrcs.common.model.econtract;

/**
 * 电子合同变量映射可选的实体字段。
 */
public class EContEntityField {
    /** 字段标识路径，如 hrcs_person.name */
    private String number;
    /** 字段名称 */
    private String localName;
    /** 所属实体的名称路径 */
    private String entityLongName;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getEntityLongName() {
        return entityLongName;
    }

    public void setEntityLongName(String entityLongName) {
        this.entityLongName = entityLongName;
    }
}
