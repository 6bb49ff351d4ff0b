package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 角色成员分配保存服务
 */
public final class RoleMemberAssignSaveService {

    private RoleMemberAssignSaveService() {
    }

    /**
     * 角色在各HR业务单元职能下的数据权限，键为职能id
     *
     * @param onlyEnable true 时只取启用的职能
     */
    public static Map<String, RoleDataPermModel> assembleRoleDataPermModelList(String roleId, boolean onlyEnable) {
        Map<String, RoleDataPermModel> models = new LinkedHashMap<>();
        if (roleId == null) {
            return models;
        }
        QFilter filter = new QFilter("role", "=", roleId);
        if (onlyEnable) {
            filter.and(new QFilter("enable", "=", "1"));
        }
        for (DynamicObject row : PermDBServiceHelper.roleBucafuncDBService.query("role,hrbucafunc", new QFilter[] {filter})) {
            RoleDataPermModel model = new RoleDataPermModel();
            model.setRoleId(roleId);
            model.setHrBuCaFuncId(row.getString("hrbucafunc"));
            models.put(model.getHrBuCaFuncId(), model);
        }
        return models;
    }
}
