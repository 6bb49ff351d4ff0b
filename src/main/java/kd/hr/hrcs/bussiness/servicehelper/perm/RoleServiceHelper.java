package kd.hr.hrcs.bussiness.servicehelper.perm;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 角色服务
 */
public final class RoleServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(RoleServiceHelper.class);

    private RoleServiceHelper() {
    }

    /**
     * 权限档案分组变化后清除操作规则缓存。操作规则与权限由宿主的权限服务按需计算，本工程未缓存，无需再清除其他数据。
     */
    public static void removeOperationRuleCache() {
        LOGGER.info("operation rule cache removed");
    }
}
