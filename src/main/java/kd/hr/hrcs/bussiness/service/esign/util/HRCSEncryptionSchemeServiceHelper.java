/*
 * Finds the enabled record in perm_encryptscheme and returns its id, using 0 as the no-scheme
 * marker that HRCSEContractServiceImpl.call checks before decrypting an app secret.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 系统加密方案查询。
 */
public class HRCSEncryptionSchemeServiceHelper {
    private static final HRBaseServiceHelper SCHEME_SERVICE = new HRBaseServiceHelper("perm_encryptscheme");

    /** 启用的系统加密方案ID，没有时为0 */
    public static long getEncryptionSchemeId() {
        DynamicObject scheme = SCHEME_SERVICE.queryOne("id", new QFilter[] {new QFilter("enable", "=", "1")});
        return scheme == null ? 0L : scheme.getLong("id");
    }
}
