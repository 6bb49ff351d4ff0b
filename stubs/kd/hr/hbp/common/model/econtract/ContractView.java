// Stand-in for the host platform: the HR framework: the download and preview links of a contract
package kd.hr.hbp.common.model.econtract;

import java.util.ArrayList;
import java.util.List;

public class ContractView {
    private String downloadUrl;
    private List<String> downloadUrlList = new ArrayList<>();
    private String previewOfPcUrl;
    private String previewOfMobileUrl;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public List<String> getDownloadUrlList() {
        return downloadUrlList;
    }

    public void setDownloadUrlList(List<String> downloadUrlList) {
        this.downloadUrlList = downloadUrlList;
    }

    public String getPreviewOfPcUrl() {
        return previewOfPcUrl;
    }

    public void setPreviewOfPcUrl(String previewOfPcUrl) {
        this.previewOfPcUrl = previewOfPcUrl;
    }

    public String getPreviewOfMobileUrl() {
        return previewOfMobileUrl;
    }

    public void setPreviewOfMobileUrl(String previewOfMobileUrl) {
        this.previewOfMobileUrl = previewOfMobileUrl;
    }
}
