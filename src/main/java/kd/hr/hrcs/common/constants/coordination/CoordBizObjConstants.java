package kd.hr.hrcs.common.constants.coordination;

/**
 * 协作业务对象常量
 */
public interface CoordBizObjConstants {
}
