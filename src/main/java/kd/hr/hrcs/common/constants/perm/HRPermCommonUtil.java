/*
 * Filter helpers for permission queries: a base list of enabled and current-version conditions
 * that callers extend, conversion of a list to an array, and removal of system or history columns
 * from filter column lists.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * 权限通用工具
 */
public final class HRPermCommonUtil {

    /** 历史模型与系统内部字段，不作为过滤条件提供 */
    private static final Set<String> EXTRA_FIELDS = new HashSet<>(Arrays.asList("id", "masterid", "boid",
            "iscurrentversion", "datastatus", "sourcevid", "hisversion", "ismodify"));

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
        // Each call returns a new mutable list with enable at index 0 and current version at index
        // 1; PermOTLazyTreeCommonHelper removes a condition by position and depends on this order.
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("enable", "=", "1"));
        list.add(buildCurDataQFilter());
        return list;
    }

    public static QFilter[] listToQFilters(List<QFilter> list) {
        // A null list gives an empty array.
        return list == null ? new QFilter[0] : list.toArray(new QFilter[0]);
    }

    /**
     * 移除不应提供给过滤条件的字段列（历史模型与系统内部字段）
     */
    public static void removeExtraColumn(List<Map<String, Object>> filterColumns, MainEntityType type) {
        filterColumns.removeIf(column -> {
            String fieldName = String.valueOf(column.get("fieldName"));
            int dot = fieldName.indexOf('.');
            // Compares only the part before the first dot, so "id" and "id.name" are both removed;
            // a name starting with a dot is compared whole, and a missing fieldName becomes "null"
            // and is kept.
            return EXTRA_FIELDS.contains(dot > 0 ? fieldName.substring(0, dot) : fieldName);
        });
    }
}
