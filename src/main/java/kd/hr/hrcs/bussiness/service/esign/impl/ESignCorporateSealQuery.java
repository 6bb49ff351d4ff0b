/*
 * Checks an app configuration by calling the provider's seal.query API with the app credentials
 * and the third-party corp id, turning any non-zero reply code into a failed ResponseData that
 * carries the provider's message.
 */
package kd.hr.hrcs.bussiness.service.esign.impl;

import com.alibaba.fastjson.JSONObject;

import esign.provider.ESignServer;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

/**
 * 调用服务商的公司印章查询接口校验应用凭证与公司。
 */
public class ESignCorporateSealQuery implements CorporateSealQuery {
    @Override
    public ResponseData check(ESignAppInfo info) {
        JSONObject req = new JSONObject();
        req.put("thirdCorpId", info.getThirdCorpId());
        JSONObject resp = ESignServer.call(info.getAppId(), info.getAppSecret(), "seal.query", req);
        return new ResponseData(resp.getIntValue("code") != 0, resp.getString("msg"));
    }
}
