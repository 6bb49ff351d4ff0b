/*
 * Declares the e-contract operations of the hrcs app: creating a contract, fetching hand-sign
 * URLs, status, and preview and download links, company signing, cancelling and abolishing, each
 * driven by a SignReqParam that also selects the e-sign app.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * 电子合同服务（应用 hrcs，按名称调用）。
 */
public interface IHRCSEContractService {
    SignRespParam toSign(SignReqParam param);

    SignRespParam getHandSignUrl(String contractNo, SignReqParam param);

    String getAuthStatus(SignReqParam param, String contractNo);

    SignRespParam getPrevAndDownNew(SignReqParam param, String contractNo);

    SignRespParam signNew(SignReqParam param, String contractNo);

    boolean cancelNew(SignReqParam param, String contractNo);

    SignRespParam abolish(String preContractNo, SignReqParam param);
}
