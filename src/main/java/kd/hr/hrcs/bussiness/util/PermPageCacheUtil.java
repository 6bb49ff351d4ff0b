/*
 * Keeps role data permissions in a page cache as JSON, one entry per HR business unit function
 * under "dataPerm_" plus the function id, and reads assigned dimension info stored under
 * "assignedDimInfo". addAllDataPerm and getDataPerm share the key prefix, so entries written by
 * one are found by the other.
 */
package kd.hr.hrcs.bussiness.util;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 权限页面缓存：按HR业务单元职能缓存角色数据权限
 */
public class PermPageCacheUtil {

    private static final String DATA_PERM_PREFIX = "dataPerm_";

    private static final String ASSIGNED_DIM_INFO = "assignedDimInfo";

    private final IPageCache pageCache;

    public PermPageCacheUtil(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /** 读取指定页面（如角色主页面）的页面缓存 */
    public PermPageCacheUtil(IFormView view, boolean init) {
        this(view.getPageCache());
    }

    /** 已分配维度信息（按维度ID）：enumList、enumIdList */
    public Map<String, Map<String, Object>> getAssignedDimInfo() {
        String json = pageCache.get(ASSIGNED_DIM_INFO);
        // No cached entry gives an empty mutable map.
        Map<String, Map<String, Object>> info = json == null ? new java.util.HashMap<>() : SerializationUtils.fromJsonString(json, Map.class);
        for (Map<String, Object> dim : info.values()) {
            java.util.List<?> ids = (java.util.List<?>) dim.get("enumIdList");
            if (ids != null) {
                // JSON may yield numbers or strings in enumIdList, so each is converted through
                // its text to Long, letting callers compare with long ids.
                dim.put("enumIdList", ids.stream().map(id -> Long.valueOf(id.toString())).collect(java.util.stream.Collectors.toList()));
            }
        }
        return info;
    }

    public void addAllDataPerm(Map<String, RoleDataPermModel> models) {
        if (models == null) {
            return;
        }
        // Each model overwrites any entry already cached under the same key.
        models.forEach((key, model) -> pageCache.put(DATA_PERM_PREFIX + key, SerializationUtils.toJsonString(model)));
    }

    public RoleDataPermModel getDataPerm(String hrBuCaFuncId) {
        String json = pageCache.get(DATA_PERM_PREFIX + hrBuCaFuncId);
        // Null when nothing is cached for that function.
        return json == null ? null : SerializationUtils.fromJsonString(json, RoleDataPermModel.class);
    }
}
