package kd.hr.hrcs.common.constants.coordination;

/**
 * 协作规则方案常量
 */
public interface RuleSchConstants {
}
