/*
 * Reads the hrcs application parameter "limitassigndimrange" for the current request org and turns
 * it into a boolean.
 */
package kd.hr.hrcs.bussiness.util;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 权限校验工具
 */
public final class PermCheckUtil {

    private PermCheckUtil() {
    }

    /**
     * 系统参数：分配维度范围是否限制在管理员管辖范围内
     */
    public static boolean getSysParamLimitAssignDimRange() {
        Object value = SystemParamServiceHelper.getAppParameter("hrcs", null, RequestContext.get().getOrgId(), "limitassigndimrange");
        // Only "true" in any letter case or "1" count as on; a missing or any other value is off.
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}
