/*
 * Loads a service provider record from hrcs_esignspmgr by id and tests whether its number equals
 * FDD, ignoring case; a missing provider counts as false.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 电子签服务商查询。
 */
public class HRCSESignSPMgrServiceHelper {
    private static final HRBaseServiceHelper SP_SERVICE = new HRBaseServiceHelper("hrcs_esignspmgr");

    /** 是否法大大服务商（服务商编码为FDD） */
    public static boolean isFdd(long spId) {
        DynamicObject sp = SP_SERVICE.queryOne("number", spId);
        return sp != null && "FDD".equalsIgnoreCase(sp.getString("number"));
    }
}
