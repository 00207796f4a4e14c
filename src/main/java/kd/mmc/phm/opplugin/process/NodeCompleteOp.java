package kd.mmc.phm.opplugin.process;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.enums.RunningState;
import kd.mmc.phm.common.util.FlowUtils;

/**
 * 节点手工完成：节点已完成，前置节点均已完成的后续节点开始进行；流程版本的节点全部完成时流程版本完成
 */
public class NodeCompleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject node : e.getDataEntities()) {
            String completed = RunningState.COMPLETED.getValue();
            if (!RunningState.RUNNING.getValue().equals(node.getString("node_status"))) {
                throw new KDBizException(ResManager.loadKDString("只有进行中的节点可以手工完成。", "NodeCompleteOp_0",
                        "mmc-phm-opplugin", new Object[0]));
            }
            Date now = new Date();
            DynamicObject history = node.getDynamicObject("historyid");
            Map<String, DynamicObject> nodes = new HashMap<>();
            for (DynamicObject other : BusinessDataServiceHelper.load("phm_process_node", "id",
                    new QFilter[]{new QFilter("historyid", "=", history.getPkValue())})) {
                nodes.put(other.getString("nodeid"), other);
            }
            node = nodes.get(node.getString("nodeid"));
            node.set("node_status", completed);
            node.set("node_finishtime", now);
            SaveServiceHelper.save(new DynamicObject[]{node});

            String graph = history.getString("data_tag");
            Map<String, List<String>> parentRelations = FlowUtils.getParentRelations(graph);
            for (String childId : FlowUtils.getChildRelations(graph).getOrDefault(node.getString("nodeid"), Collections.emptyList())) {
                DynamicObject child = nodes.get(childId);
                boolean ready = child != null && RunningState.PREPARE.getValue().equals(child.getString("node_status"))
                        && parentRelations.get(childId).stream()
                        .allMatch(parentId -> nodes.get(parentId) == null || completed.equals(nodes.get(parentId).getString("node_status")));
                if (ready) {
                    child.set("node_status", RunningState.RUNNING.getValue());
                    child.set("node_createtime", now);
                    SaveServiceHelper.save(new DynamicObject[]{child});
                }
            }
            if (nodes.values().stream().allMatch(other -> completed.equals(other.getString("node_status")))) {
                DynamicObject loaded = BusinessDataServiceHelper.loadSingle(history.getPkValue(), "phm_process_history");
                loaded.set("status", completed);
                SaveServiceHelper.save(new DynamicObject[]{loaded});
            }
        }
    }
}
