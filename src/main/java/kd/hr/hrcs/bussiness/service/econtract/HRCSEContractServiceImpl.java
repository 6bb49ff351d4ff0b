/*
 * Implements the e-contract operations by turning each request into a JSON body and sending it
 * through call. call picks the e-sign app configuration, resolves its secret and invokes the
 * provider API that the calling method names. contract builds a body that carries only the
 * contract number. signer builds one with the signer's identity, name, mobile, template and files.
 * Replies come back through signResp or linksResp as a SignRespParam; each method relies on call
 * returning the data object of a reply whose code is 0, and any other code surfaces as a
 * KDBizException.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import com.alibaba.fastjson.JSONObject;

import esign.provider.ESignServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.econtract.ContractView;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignDBServiceServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSEncryptionSchemeServiceHelper;

/**
 * 电子合同服务：按签署参数找到电子签应用配置（应用编码，否则签约主体公司），调用服务商接口。
 */
public class HRCSEContractServiceImpl implements IHRCSEContractService {

    @Override
    public SignRespParam toSign(SignReqParam param) {
        // Creates a contract for the signer; the contract number, auth URL and sign URL all come
        // from the provider's data object.
        return signResp(call(param, "contract.create", signer(param)));
    }

    @Override
    public SignRespParam getHandSignUrl(String contractNo, SignReqParam param) {
        // The contract number in the reply is copied from the argument, not from the provider
        // data; only signUrl is read from the reply.
        JSONObject data = call(param, "contract.signurl", contract(contractNo));
        SignRespParam resp = new SignRespParam();
        resp.setContractNo(contractNo);
        resp.setHandSignUrl(data.getString("signUrl"));
        return resp;
    }

    @Override
    public String getAuthStatus(SignReqParam param, String contractNo) {
        // Returns the provider's status string as received; a refused call throws instead of
        // returning a status.
        return call(param, "contract.status", contract(contractNo)).getString("status");
    }

    @Override
    public SignRespParam getPrevAndDownNew(SignReqParam param, String contractNo) {
        return linksResp(contractNo, call(param, "contract.links", contract(contractNo)));
    }

    @Override
    public SignRespParam signNew(SignReqParam param, String contractNo) {
        JSONObject req = contract(contractNo);
        // Company signing adds the legal entity to the contract body; the same lawEntityId also
        // chooses the app config in call when no app number is given.
        req.put("lawEntityId", param.getLawEntityId());
        return linksResp(contractNo, call(param, "contract.companysign", req));
    }

    @Override
    public boolean cancelNew(SignReqParam param, String contractNo) {
        // Only KDBizException maps to false, which covers both a missing app configuration and a
        // non-zero provider code; other runtime exceptions still propagate.
        try {
            call(param, "contract.cancel", contract(contractNo));
            return true;
        } catch (KDBizException e) {
            return false;
        }
    }

    @Override
    public SignRespParam abolish(String preContractNo, SignReqParam param) {
        JSONObject req = signer(param);
        // Abolishing sends a full signer body plus the number of the contract being replaced, and
        // the reply is read like a newly created contract.
        req.put("preContractNo", preContractNo);
        return signResp(call(param, "contract.abolish", req));
    }

    private static JSONObject contract(String contractNo) {
        JSONObject req = new JSONObject();
        req.put("contractNo", contractNo);
        return req;
    }

    private static JSONObject signer(SignReqParam param) {
        JSONObject req = new JSONObject();
        req.put("identity", param.getIdentity());
        req.put("name", param.getName());
        req.put("mobile", param.getMobile());
        req.put("templateId", param.getTemplateId());
        req.put("files", param.getFiles());
        return req;
    }

    private static SignRespParam signResp(JSONObject data) {
        SignRespParam resp = new SignRespParam();
        resp.setContractNo(data.getString("contractNo"));
        resp.setAuthUrl(data.getString("authUrl"));
        resp.setHandSignUrl(data.getString("signUrl"));
        return resp;
    }

    private static SignRespParam linksResp(String contractNo, JSONObject data) {
        ContractView view = new ContractView();
        view.setDownloadUrlList(data.getJSONArray("download").toJavaList(String.class));
        // The first download link also serves as the single download URL; an empty list leaves it
        // null instead of failing on get(0).
        view.setDownloadUrl(view.getDownloadUrlList().isEmpty() ? null : view.getDownloadUrlList().get(0));
        view.setPreviewOfPcUrl(data.getString("pc"));
        view.setPreviewOfMobileUrl(data.getString("mobile"));
        SignRespParam resp = new SignRespParam();
        resp.setContractNo(contractNo);
        resp.setSealInfo(view);
        return resp;
    }

    /** Calls the provider with the app configured for the request; a refusal is a KDBizException. */
    private static JSONObject call(SignReqParam param, String api, JSONObject req) {
        // A non-empty app number takes precedence over the legal entity, so when appNum is set the
        // corporate filter is never used; queryOne yields the single matching config.
        QFilter filter = HRStringUtils.isNotEmpty(param.getAppNum()) ? new QFilter("number", "=", param.getAppNum())
                : new QFilter("corporate", "=", param.getLawEntityId());
        DynamicObject cfg = HRCSESignDBServiceServiceHelper.eSignAppCfgService.queryOne("appid,appsecret,appsecreten",
                new QFilter[] {filter});
        if (cfg == null) {
            throw new KDBizException("no e-sign app configured for " + filter);
        }
        String secret = cfg.getString("appsecret");
        // The decrypted secret replaces appsecret only when an encrypted value exists and an
        // enabled scheme was found (id not 0); otherwise the stored appsecret is sent.
        long schemeId = HRCSEncryptionSchemeServiceHelper.getEncryptionSchemeId();
        if (HRStringUtils.isNotEmpty(cfg.getString("appsecreten")) && schemeId != 0) {
            secret = PermissionServiceHelper.decryptData(schemeId, cfg.getString("appsecreten")).getString("data");
        }
        JSONObject resp = ESignServer.call(cfg.getString("appid"), secret, api, req);
        // Code 0 is the only success; any other code throws with the provider's msg, so callers
        // only ever receive the data object.
        if (resp.getIntValue("code") != 0) {
            throw new KDBizException(resp.getString("msg"));
        }
        return resp.getJSONObject("data");
    }
}
