// Stand-in for the host platform's permission service (reached through DispatchServiceHelper.invokeBOSService):
// a user's permissions are the stand-in records perm_userperm (user, org, entity, permitem).
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionService {

    /** The organisations in which the user holds the permission item on the entity, each once. */
    public HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject perm : QueryServiceHelper.query("perm_userperm", "org", new QFilter[]{new QFilter("user", "=", userId),
            new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)})) {
            if (!orgs.contains(perm.getLong("org"))) {
                orgs.add(perm.getLong("org"));
            }
        }
        return new HasPermOrgResult(orgs);
    }
}
