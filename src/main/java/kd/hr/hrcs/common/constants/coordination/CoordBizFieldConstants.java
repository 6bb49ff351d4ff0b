package kd.hr.hrcs.common.constants.coordination;

/**
 * 协作业务字段常量
 */
public interface CoordBizFieldConstants {
}
