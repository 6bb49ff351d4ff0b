/*
 * LONG_MINUS_ONE marks "no project restriction" in StructTreeNodeService's project filter.
 */
package kd.hr.hrcs.common.constants;

/**
 * HR基础服务常量
 */
public final class HRCSBaseConstants {

    public static final Long LONG_MINUS_ONE = -1L;

    private HRCSBaseConstants() {
    }
}
