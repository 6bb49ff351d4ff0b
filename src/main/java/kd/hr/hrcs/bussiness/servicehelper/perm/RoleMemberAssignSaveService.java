/*
 * Reads a role's data-permission setup into RoleDataPermModel objects, one for each HR
 * business-unit function the role is linked to. assembleRoleDataPermModelList first builds the
 * models from the role-function rows. It then loads the role's dimension groups and files each
 * group, its dimensions and their values under the matching model. valueName supplies each value's
 * display name, at the cost of one extra query per value.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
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
        // A LinkedHashMap keeps the functions in query order, and a null roleId returns this map
        // empty.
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
            // Models are keyed by function id, so a later row with the same function replaces the
            // earlier one.
            models.put(model.getHrBuCaFuncId(), model);
        }
        // 维度组按组id、维度按编码、维度值按值（动态条件加前缀 c，组织团队值加 #结构方案）
        for (DynamicObject group : PermDBServiceHelper.roleDimGrpDBService.load("id,bucafunc,entry.dimension,entry.structproject,entry.dimval,"
                + "entry.valtype,entry.dynacond,entry.containssub", new QFilter[] {new QFilter("role", "=", roleId)})) {
            RoleDataPermModel model = models.get(group.getString("bucafunc"));
            // Groups whose function has no model, such as a function excluded by onlyEnable, are
            // skipped.
            if (model == null) {
                continue;
            }
            DimGrpModel grpModel = new DimGrpModel();
            model.getDimGroupMap().put(group.getString("id"), grpModel);
            for (DynamicObject entry : group.getDynamicObjectCollection("entry")) {
                DynamicObject dim = entry.getDynamicObject("dimension");
                // Entries with the same dimension number in one group share a DimModel and add
                // their values to it.
                DimModel dimModel = grpModel.getDimMap().computeIfAbsent(dim.getString("number"), number -> new DimModel());
                dimModel.setDimId(dim.getString("id"));
                dimModel.setDimNumber(dim.getString("number"));
                dimModel.setLimit("0");
                String valType = entry.getString("valtype");
                String dimVal = entry.getString("dimval");
                String structProject = entry.getString("structproject");
                Map<String, Object> value = new HashMap<>();
                value.put("id", dimVal);
                // Value type "2" gets no name lookup, so its name stays null.
                value.put("name", "2".equals(valType) ? null : valueName(dim.getString("id"), dimVal));
                value.put("valueType", valType);
                value.put("dynamicCondition", entry.getString("dynacond"));
                value.put("includeSub", entry.getBoolean("containssub"));
                value.put("structProject", structProject);
                // For example, valtype "2" with dimval 88 and no structure project gives key c88,
                // and valtype "1" with dimval 5 and structure project 9 gives 5#9. So the same
                // value under two projects keeps two entries.
                dimModel.getDimValues().put(("2".equals(valType) ? "c" : "") + dimVal + (structProject == null ? "" : "#" + structProject), value);
            }
        }
        return models;
    }

    /**
     * 维度值名称：基础资料维度取值实体中的名称，枚举维度取维度分录中该值的名称
     */
    private static String valueName(String dimId, String dimVal) {
        // The dimension is read by its numeric id. With no value entity the name comes from the
        // dimension's own entry rows; otherwise it comes from the value entity's row with that id.
        DynamicObject dim = new HRBaseServiceHelper("hrcs_dimension").queryOne("valueentity,entryentity.value,entryentity.name", Long.valueOf(dimId));
        String entity = dim.getString("valueentity");
        if (entity == null) {
            return dim.getDynamicObjectCollection("entryentity").stream().filter(item -> dimVal.equals(item.getString("value")))
                    .map(item -> item.getString("name")).findFirst().orElse(null);
        }
        // Returns null when no row has that id.
        DynamicObject row = new HRBaseServiceHelper(entity).queryOne("name", new QFilter("id", "=", dimVal));
        return row == null ? null : row.getString("name");
    }
}
