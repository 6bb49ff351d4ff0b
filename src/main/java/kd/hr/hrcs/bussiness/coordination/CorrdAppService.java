/*
 * Reads the coordination application configuration entity through HRBaseServiceHelper, with a new
 * helper for each call. One method says whether an enabled configuration exists for an
 * organization and business object; the other returns matching rows with ids and names, sorted by
 * id.
 */
package kd.hr.hrcs.bussiness.coordination;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 协作应用配置服务
 */
public final class CorrdAppService {
    private static final String ENTITY = "hrcs_coordappcfg";

    private CorrdAppService() {
    }

    /**
     * 创建组织和协作业务对象下是否已有可用的协作应用配置
     */
    public static boolean isExists(long orgId, long coordBizObjId) {
        // All three filters must match, so a disabled configuration for the same pair counts as
        // absent.
        return new HRBaseServiceHelper(ENTITY).isExists(new QFilter[] {new QFilter("org", "=", orgId),
                new QFilter("coordbizobject", "=", coordBizObjId), new QFilter("enable", "=", "1")});
    }

    /**
     * 查询协作应用配置（按id排序）
     */
    public static DynamicObjectCollection query(QFilter[] filters) {
        return new HRBaseServiceHelper(ENTITY).queryOriginalCollection(
                "id,org.id,org.name,coordbizobject.id,coordbizobject.name,enable", filters, "id");
    }
}
