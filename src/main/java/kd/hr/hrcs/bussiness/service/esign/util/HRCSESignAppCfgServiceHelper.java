/*
 * Looks up e-sign app configurations in hrcs_esignappcfg: the companies configured under a service
 * provider, found either by saved id or by temporary id, and a config id found by its number.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 电子签应用配置查询。
 */
public class HRCSESignAppCfgServiceHelper {
    /** 服务商下已配置的公司 */
    public static Set<Long> getCorporateIdsBySPId(long spId) {
        return corporateIds(new QFilter("esignsp", "=", spId));
    }

    /** 未保存服务商（临时ID）下已配置的公司 */
    public static Set<Long> getCorporateIdsByTempSPId(String tempSpId) {
        return corporateIds(new QFilter("temprelspid", "=", tempSpId));
    }

    /** 编码对应的应用配置ID，没有时为null */
    public static Long getESignAppId(String appNumber) {
        DynamicObject cfg = HRCSESignDBServiceServiceHelper.eSignAppCfgService.queryOne("id",
                new QFilter[] {new QFilter("number", "=", appNumber)});
        // A number with no matching config returns null rather than 0, so callers check for null
        // before unboxing.
        return cfg == null ? null : cfg.getLong("id");
    }

    private static Set<Long> corporateIds(QFilter filter) {
        // Configs without a company are skipped, and the Set keeps one id when several configs
        // share a company.
        return Arrays.stream(HRCSESignDBServiceServiceHelper.eSignAppCfgService.query("corporate", new QFilter[] {filter}))
                .filter(cfg -> cfg.get("corporate") != null).map(cfg -> cfg.getLong("corporate.id"))
                .collect(Collectors.toSet());
    }
}
