/*
 * Resolves a company number to its bos_org id through a shared static service helper, returning
 * null when no organization has that number.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 公司印章管理查询。
 */
public class HRCSESignCOSealMgrServiceHelper {
    private static final HRBaseServiceHelper ORG_SERVICE = new HRBaseServiceHelper("bos_org");

    /** 编码对应的公司ID，没有时为null */
    public static Long getCorporateId(String corporateNumber) {
        DynamicObject org = ORG_SERVICE.queryOne("id", new QFilter[] {new QFilter("number", "=", corporateNumber)});
        return org == null ? null : org.getLong("id");
    }
}
