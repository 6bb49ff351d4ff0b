package kd.hr.hrcs.common.constants.perm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;

/**
 * 权限公共工具。
 */
public class HRPermCommonUtil {
    /** 历史模型与系统内部字段，不作为过滤条件提供 */
    private static final Set<String> EXTRA_FIELDS = new HashSet<>(Arrays.asList("id", "masterid", "boid",
            "iscurrentversion", "datastatus", "sourcevid", "hisversion", "ismodify"));

    /** 移除不应提供给过滤条件的字段列 */
    public static void removeExtraColumn(List<Map<String, Object>> filterColumns, MainEntityType type) {
        filterColumns.removeIf(column -> {
            String fieldName = String.valueOf(column.get("fieldName"));
            int dot = fieldName.indexOf('.');
            return EXTRA_FIELDS.contains(dot > 0 ? fieldName.substring(0, dot) : fieldName);
        });
    }
}
