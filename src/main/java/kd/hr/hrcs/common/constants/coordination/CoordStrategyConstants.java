package kd.hr.hrcs.common.constants.coordination;

/**
 * 协作处理策略常量
 */
public interface CoordStrategyConstants {
}
