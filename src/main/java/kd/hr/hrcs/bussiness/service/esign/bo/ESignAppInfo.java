/*
 * Holds one e-sign app configuration as a plain value created through the static build method,
 * which sets all nine fields in one call; after that only extParams can be replaced.
 */
package kd.hr.hrcs.bussiness.service.esign.bo;

import java.util.Map;

/**
 * 电子签应用配置：服务商、公司、应用凭证与扩展参数。
 */
public class ESignAppInfo {
    private String spId;
    private String corporateId;
    private String appId;
    private String appSecret;
    private String serverUrl;
    private String thirdCorpId;
    private String accessToken;
    private long tokenExpireTime;
    /**
     * Stored by reference as given to build or setExtParams, and may be null.
     */
    private Map<String, String> extParams;

    /**
     * Values are stored exactly as passed, with no trimming and no null checks, so callers
     * validate them first.
     */
    public static ESignAppInfo build(String spId, String corporateId, String appId, String appSecret, String serverUrl,
            String thirdCorpId, String accessToken, long tokenExpireTime, Map<String, String> extParams) {
        ESignAppInfo info = new ESignAppInfo();
        info.spId = spId;
        info.corporateId = corporateId;
        info.appId = appId;
        info.appSecret = appSecret;
        info.serverUrl = serverUrl;
        info.thirdCorpId = thirdCorpId;
        info.accessToken = accessToken;
        info.tokenExpireTime = tokenExpireTime;
        info.extParams = extParams;
        return info;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getThirdCorpId() {
        return thirdCorpId;
    }

    public Map<String, String> getExtParams() {
        return extParams;
    }

    public void setExtParams(Map<String, String> extParams) {
        this.extParams = extParams;
    }
}
