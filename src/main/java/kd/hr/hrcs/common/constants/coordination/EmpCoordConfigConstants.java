package kd.hr.hrcs.common.constants.coordination;

/**
 * 数据范围配置常量
 */
public interface EmpCoordConfigConstants {
}
