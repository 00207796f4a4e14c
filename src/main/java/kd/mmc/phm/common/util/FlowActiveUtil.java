/*
 * Finds each user's superior as the person in charge of that user's main organisation, with one
 * query per user and organisation pair.
 */
package kd.mmc.phm.common.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 流程执行中的人员关系
 */
public class FlowActiveUtil {

    private FlowActiveUtil() {
    }

    /**
     * 用户的上级：mainOrgIds 与 userIds 按位置对应（第 i 个组织为第 i 个用户的主组织），上级为该组织的负责人
     * （人员任职分录中该部门标记为负责人的用户）；组织没有负责人的用户不在结果中
     *
     * @return 用户 id 对应其上级的用户 id
     */
    public static Map<Long, Long> getUserDirector(List<Long> mainOrgIds, List<Long> userIds) {
        Map<Long, Long> userDirector = new LinkedHashMap<>(8);
        // Ids are paired by position and the loop stops at the shorter list, so extra ids in
        // either list are ignored.
        for (int i = 0; i < userIds.size() && i < mainOrgIds.size(); i++) {
            // Looks for one user whose position entry has this department and the in-charge flag;
            // when several match, queryOne returns one of them.
            DynamicObject director = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[]{
                    new QFilter("entryentity.dpt", "=", mainOrgIds.get(i)), new QFilter("entryentity.isincharge", "=", true)});
            if (director != null) {
                userDirector.put(userIds.get(i), director.getLong("id"));
            }
        }
        return userDirector;
    }
}
