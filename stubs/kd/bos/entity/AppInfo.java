// Stand-in for the host platform: an application: id, number (appId), cloud and name
package kd.bos.entity;

public class AppInfo {
    private String id;
    private String appId;
    private String cloudId;
    private kd.bos.dataentity.entity.LocaleString name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getNumber() {
        return appId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public kd.bos.dataentity.entity.LocaleString getName() {
        return name;
    }

    public void setName(kd.bos.dataentity.entity.LocaleString name) {
        this.name = name;
    }
}
