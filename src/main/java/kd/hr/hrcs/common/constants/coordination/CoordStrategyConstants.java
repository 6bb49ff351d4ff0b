package kd.hr.hrcs.common.constants.coordination;

/**
 * 协作处理策略常量
 */
public interface CoordStrategyConstants {
    /** 规则结果参数：协作处理策略 */
    String RESULT_KEY = "coordstrategy";
    /** 协作处理策略：自动处理 */
    String STRATEGY_AUTO = "auto";
}
