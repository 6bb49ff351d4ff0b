// Stand-in for the host platform: the current request: user and organisation (the console sets them)
package kd.bos.context;

public class RequestContext {
    /**
     * Both get and getOrCreate return this one shared context for the whole process, so a user or
     * organisation set anywhere is seen everywhere, unlike the platform, where each request thread
     * has its own context.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = 1L;
    private long orgId = 1L;
    private String clientFullContextPath = "http://localhost:8080/ierp/";

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        kd.bos.dataentity.entity.DynamicObject u = host.Store.find("bos_user", currUserId);
        return u == null ? String.valueOf(currUserId) : String.valueOf(u.get("name"));
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return "tenant";
    }

    public String getAccountId() {
        return "account";
    }

    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.get();
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String path) {
        this.clientFullContextPath = path;
    }
}
