/*
 * Tells whether an entity object's modeltype is DynamicFormModel; a null modeltype gives false.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 实体控制
 */
public final class EntityCtrlServiceHelper {
    private EntityCtrlServiceHelper() {
    }

    /**
     * 实体（bos_entityobject）是否为动态表单
     */
    public static boolean checkModelType(DynamicObject entityObject) {
        return "DynamicFormModel".equals(entityObject.getString("modeltype"));
    }
}
