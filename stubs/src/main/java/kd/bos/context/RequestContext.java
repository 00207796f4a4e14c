// Stand-in for the host platform's request context: the current user and organisation come from
// the settings phm.user and phm.org (records of bos_user and bos_org).
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Settings;

public class RequestContext {

    public static RequestContext get() {
        return new RequestContext();
    }

    public String getUserId() {
        return Settings.get("user", "1");
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }

    public long getOrgId() {
        return Long.parseLong(Settings.get("org", "1"));
    }

    public String getUserName() {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(getCurrUserId(), "bos_user");
        return user == null ? null : user.getString("name");
    }
}
