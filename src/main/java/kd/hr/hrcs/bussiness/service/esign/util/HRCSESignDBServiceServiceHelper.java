package kd.hr.hrcs.bussiness.service.esign.util;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 电子签相关实体的数据服务。
 */
public class HRCSESignDBServiceServiceHelper {
    /** 电子签应用配置 */
    public static final HRBaseServiceHelper eSignAppCfgService = new HRBaseServiceHelper("hrcs_esignappcfg");
    /** 变量映射场景 */
    public static final HRBaseServiceHelper varMappingSceneService = new HRBaseServiceHelper("hrcs_varmappingscene");
}
