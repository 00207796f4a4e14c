package kd.mmc.phm.common.serviece.flow;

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
        return QueryServiceHelper.exists("phm_flow_define",
                new QFilter[]{new QFilter("id", "=", processId), new QFilter("flowleader.fbasedataid", "=", userId)});
    }
}
