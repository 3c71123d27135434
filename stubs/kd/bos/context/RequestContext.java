/* Stand-in of the host platform: the session of the current request (user and org), settable by the caller. */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;
    private long orgId = 1L;
    private String accountId = "account";
    private String tenantId = "tenant";
    private String userType = "1";
    private String userAgent = "stand-in";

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

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    /** The kind of user signed in ("1" staff; other values e.g. for supplier users). */
    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
