/*
 * Builds user-role assignment parameters from a role member model, one per member detail, all
 * sharing the model's role id, operation type and source entity.
 */
package kd.hr.hrcs.bussiness.service.perm.common;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hrcs.common.constants.perm.RoleMemberDetailModel;
import kd.hr.hrcs.common.constants.perm.RoleMemberModel;

/**
 * 用户角色分配参数构造
 */
public final class RoleAssignParamBuilder {

    private RoleAssignParamBuilder() {
    }

    /**
     * 一个成员一条新增分配参数
     *
     * @param opType 操作类型（如 userRoleAdd）
     * @param sourceEntity 发起分配的页面实体
     */
    public static List<UserRoleAssignParam> buildNewAssignParamBatch(RoleMemberModel model, String opType, String sourceEntity) {
        List<UserRoleAssignParam> params = new ArrayList<>();
        // An empty detail list yields an empty result; each detail supplies its own perm file,
        // validity dates, custom flag and scheme, so two details for the same file still give two
        // parameters.
        for (RoleMemberDetailModel detail : model.getDetails()) {
            UserRoleAssignParam param = new UserRoleAssignParam();
            param.setRoleId(model.getRoleId());
            param.setPermFileId(detail.getPermFileId());
            param.setValidStart(detail.getValidStart());
            param.setValidEnd(detail.getValidEnd());
            param.setCustomEnable(detail.getCustomEnable());
            param.setSchemeId(detail.getSchemeId());
            param.setOpType(opType);
            param.setSourceEntity(sourceEntity);
            params.add(param);
        }
        return params;
    }
}
