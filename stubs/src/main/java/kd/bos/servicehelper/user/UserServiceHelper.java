// Stand-in for the host platform's user service, over the bos_user records: a user's main org is the
// department of the first row of the user's entryentity.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {

    /** One map per user that has a main org: user id to org id. */
    public static List<Map<Long, Long>> getUserMainOrgId(List<Long> userIds) {
        List<Map<Long, Long>> orgs = new ArrayList<>();
        for (Long userId : userIds) {
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "entryentity.dpt dpt",
                    new QFilter("id", "=", userId).and("entryentity.seq", "=", 1).toArray());
            if (user != null && user.getLong("dpt") != 0L) {
                Map<Long, Long> org = new HashMap<>(2);
                org.put(userId, user.getLong("dpt"));
                orgs.add(org);
            }
        }
        return orgs;
    }
}
