/*
 * Non-instantiable holder of the HR permission cache clear hook; clearing only writes an info log
 * line, since nothing is cached here.
 */
package kd.hr.hrcs.bussiness.service.perm;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HR权限缓存管理
 */
public final class HRPermCacheMgr {

    private static final Log LOGGER = LogFactory.getLog(HRPermCacheMgr.class);

    private HRPermCacheMgr() {
    }

    /**
     * 管理员组范围变化后清除HR权限缓存。权限范围由宿主的权限服务按需计算，本工程未缓存，无需再清除其他数据。
     */
    public static void clearAllCache() {
        LOGGER.info("hr permission caches cleared");
    }
}
