// Stand-in for the host platform: the kinds of rule-engine params.
package kd.bos.ext.hr.ruleengine.enums;

public enum ParamTypeEnum {
    ENUM("enum");

    private final String value;

    ParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
