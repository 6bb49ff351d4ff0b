// Stand-in for the host platform: the HR framework: the answer to an e-contract signing request
package kd.hr.hbp.common.model.econtract;

public class SignRespParam {
    private String contractNo;
    private String authUrl;
    private String handSignUrl;
    private ContractView sealInfo;

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getHandSignUrl() {
        return handSignUrl;
    }

    public void setHandSignUrl(String handSignUrl) {
        this.handSignUrl = handSignUrl;
    }

    public ContractView getSealInfo() {
        return sealInfo;
    }

    public void setSealInfo(ContractView sealInfo) {
        this.sealInfo = sealInfo;
    }

    @Override
    public String toString() {
        return "SignRespParam{" + contractNo + ", auth " + authUrl + ", sign " + handSignUrl + "}";
    }
}
