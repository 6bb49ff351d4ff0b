// Stand-in for the host platform: a job to run: its task class, user, language and params.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class JobInfo {
    private String appId;
    private JobType jobType;
    private long runByUserId;
    private LocaleString name;
    private String id;
    private String taskClassname;
    private Lang runByLang;
    private Map<String, Object> params;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * jobType, runByUserId and runByLang can only be set in this stub, which gives them no
     * getters, unlike the platform's JobInfo, which also reads them back.
     */
    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public LocaleString getlName() {
        return name;
    }

    public void setlName(LocaleString name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
