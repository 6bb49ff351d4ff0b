package kd.hr.hrcs.common.constants.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 权限通用工具
 */
public final class HRPermCommonUtil {

    private HRPermCommonUtil() {
    }

    /**
     * 当前版本数据过滤：结构/组织数据只取当前生效版本
     */
    public static QFilter buildCurDataQFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    /**
     * 行政组织结构查询的基础过滤：启用且为当前版本（可继续追加条件）
     */
    public static List<QFilter> getBaseQFilterList() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("enable", "=", "1"));
        list.add(buildCurDataQFilter());
        return list;
    }

    public static QFilter[] listToQFilters(List<QFilter> list) {
        return list == null ? new QFilter[0] : list.toArray(new QFilter[0]);
    }
}
