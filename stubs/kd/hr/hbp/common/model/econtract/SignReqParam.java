// Stand-in for the host platform: the HR framework: the parameters of an e-contract signing request
package kd.hr.hbp.common.model.econtract;

import java.util.LinkedHashMap;
import java.util.Map;

public class SignReqParam {
    private Long templateId;
    private Long templateTypeId;
    private boolean autoSign;
    private Long lawEntityId;
    private String signMode;
    private String handSignFrontUrl;
    private String authFrontUrl;
    private Long naturalId;
    private Long candidateId;
    private String name;
    private String identity;
    private String mobile;
    private String businessId;
    private String appNum;
    private String cloud;
    private String identityType;
    private final Map<String, String> files = new LinkedHashMap<>();

    public SignReqParam(Long templateId, Long templateTypeId, boolean autoSign) {
        this.templateId = templateId;
        this.templateTypeId = templateTypeId;
        this.autoSign = autoSign;
    }

    public void addFile(String name, String url) {
        files.put(name, url);
    }

    public Map<String, String> getFiles() {
        return files;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getTemplateTypeId() {
        return templateTypeId;
    }

    public void setTemplateTypeId(Long templateTypeId) {
        this.templateTypeId = templateTypeId;
    }

    public boolean isAutoSign() {
        return autoSign;
    }

    public Long getLawEntityId() {
        return lawEntityId;
    }

    public void setLawEntityId(Long lawEntityId) {
        this.lawEntityId = lawEntityId;
    }

    public String getSignMode() {
        return signMode;
    }

    public void setSignMode(String signMode) {
        this.signMode = signMode;
    }

    public String getHandSignFrontUrl() {
        return handSignFrontUrl;
    }

    public void setHandSignFrontUrl(String handSignFrontUrl) {
        this.handSignFrontUrl = handSignFrontUrl;
    }

    public String getAuthFrontUrl() {
        return authFrontUrl;
    }

    public void setAuthFrontUrl(String authFrontUrl) {
        this.authFrontUrl = authFrontUrl;
    }

    public Long getNaturalId() {
        return naturalId;
    }

    public void setNaturalId(Long naturalId) {
        this.naturalId = naturalId;
    }

    public Long getCandidateId() {
        return candidateId;
    }

    public void setCandidateId(Long candidateId) {
        this.candidateId = candidateId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    public String getIdentityType() {
        return identityType;
    }

    public void setIdentityType(String identityType) {
        this.identityType = identityType;
    }
}
