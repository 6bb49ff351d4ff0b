package kd.hr.hrcs.bussiness.util;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 权限页面缓存：按HR业务单元职能缓存角色数据权限
 */
public class PermPageCacheUtil {

    private static final String DATA_PERM_PREFIX = "dataPerm_";

    private final IPageCache pageCache;

    public PermPageCacheUtil(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public void addAllDataPerm(Map<String, RoleDataPermModel> models) {
        if (models == null) {
            return;
        }
        models.forEach((key, model) -> pageCache.put(DATA_PERM_PREFIX + key, SerializationUtils.toJsonString(model)));
    }

    public RoleDataPermModel getDataPerm(String hrBuCaFuncId) {
        String json = pageCache.get(DATA_PERM_PREFIX + hrBuCaFuncId);
        return json == null ? null : SerializationUtils.fromJsonString(json, RoleDataPermModel.class);
    }
}
