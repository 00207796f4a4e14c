/*
 * Reads the role assignments in phm_role_user both ways, the users of a role and the roles of a
 * user, and checks membership. queryFirstRoleByUser matches the user's roles against the
 * deliverable roles of one node and resource in a flow definition.
 */
package kd.mmc.phm.common.util.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 角色与用户：角色分配的用户记录在 phm_role_user（user 用户、roleid 角色、disorg 分配组织）
 */
public class RoleUtils {

    private static final String PHM_ROLE_USER = "phm_role_user";

    private RoleUtils() {
    }

    /**
     * 角色下的全部用户 id，每个用户一次
     */
    public static List<Long> getAllUserByRole(long roleId) {
        return queryIds("user", new QFilter("roleid", "=", roleId));
    }

    /**
     * 用户所属的全部角色 id，每个角色一次
     */
    public static List<Long> listRoleByUser(long userId) {
        return queryIds("roleid", new QFilter("user", "=", userId));
    }

    /**
     * 用户是否属于该角色
     */
    public static boolean checkRole(long userId, long roleId) {
        // Both filters must hold on the same record; the assigning organization is not considered.
        return QueryServiceHelper.exists(PHM_ROLE_USER,
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("roleid", "=", roleId)});
    }

    /**
     * 流程模板中该节点、该资源的交付物角色里，用户所属的第一个角色；用户不属于其中任何角色时为 null
     */
    public static Long queryFirstRoleByUser(long userId, long processId, String nodeId, long resourceId) {
        // Matches the node entry and resource sub-entry of a single flow definition; each result
        // row carries one role of that resource.
        QFilter filter = new QFilter("id", "=", processId)
                .and("flownodeentryentity.nodeid", "=", nodeId)
                .and("flownodeentryentity.resourcesubentryentity.resource", "=", resourceId);
        List<Long> userRoles = listRoleByUser(userId);
        // Rows come sorted by node entry sequence, then by resource sub-entry sequence, so "first"
        // means first in that order.
        for (DynamicObject role : QueryServiceHelper.query("phm_flow_define",
                "flownodeentryentity.resourcesubentryentity.role.fbasedataid roleid", filter.toArray(),
                "flownodeentryentity.seq,flownodeentryentity.resourcesubentryentity.seq")) {
            if (userRoles.contains(role.getLong("roleid"))) {
                return role.getLong("roleid");
            }
        }
        return null;
    }

    private static List<Long> queryIds(String field, QFilter filter) {
        List<Long> ids = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query(PHM_ROLE_USER, field, filter.toArray())) {
            long id = row.getLong(field);
            // Zero ids are dropped, and an id found on several records appears once, kept in order
            // of first appearance.
            if (id != 0L && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
