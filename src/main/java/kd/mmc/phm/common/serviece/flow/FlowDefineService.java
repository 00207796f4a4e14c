/*
 * Static queries on flow templates for a given user as flow leader, one yes-or-no check for a
 * single template and one listing every matching template id; the private constructor keeps the
 * class from being instantiated.
 */
package kd.mmc.phm.common.serviece.flow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 流程模板（phm_flow_define）的查询
 */
public class FlowDefineService {

    private FlowDefineService() {
    }

    /**
     * 用户是否为该流程模板的流程负责人
     */
    public static boolean isFlowDefineLeader(long userId, Long processId) {
        // Both filters must hold together: the template id and a leader entry whose base-data id
        // is the user. A processId that matches no template gives false.
        return QueryServiceHelper.exists("phm_flow_define",
                new QFilter[]{new QFilter("id", "=", processId), new QFilter("flowleader.fbasedataid", "=", userId)});
    }

    /**
     * 用户作为流程负责人的流程模板 id
     */
    public static List<Long> getFlowDefineIdByLeaderId(long userId) {
        List<Long> ids = new ArrayList<>(8);
        for (Object id : QueryServiceHelper.queryPrimaryKeys("phm_flow_define",
                new QFilter[]{new QFilter("flowleader.fbasedataid", "=", userId)}, null, -1)) {
            // Each primary key is cast to Long, so the template key must be a long id for this
            // cast to succeed.
            ids.add((Long) id);
        }
        return ids;
    }
}
