/*
 * Starts a business process from a flow template. Records are either templates themselves (start
 * type "1") or, for the milepoststar key, milestones whose audited and enabled templates are each
 * started (start type "2"). start saves a running process version first so its key can be
 * referenced, then walks the template's node entries in order, saving one process node each and,
 * under it, one process resource per deliverable. Whether a node begins running depends on the
 * parent map FlowUtils builds from the template's flow graph, and only those starting nodes get
 * tasks through ProcessUpdateUtil.
 */
package kd.mmc.phm.opplugin.process;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.EnableEnum;
import kd.mmc.phm.common.StatusEnum;
import kd.mmc.phm.common.enums.RunningState;
import kd.mmc.phm.common.util.FlowUtils;
import kd.mmc.phm.common.util.process.ProcessUpdateUtil;

/**
 * 启动业务流程：流程模板（start）或里程碑下的流程模板（milepoststar）各生成一个流程版本（phm_process_history），
 * 每个节点一条流程节点（没有前置节点的节点进行中，其余未开始），每个交付物一条执行资源；进行中的节点的交付物各一条任务
 */
public class ProcessStartOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject data : e.getDataEntities()) {
            // Here the record is a milestone: templates are found by their milepost reference and
            // must be audited and enabled, and a milestone with none starts nothing.
            if ("milepoststar".equals(e.getOperationKey())) {
                QFilter filter = new QFilter("milepost", "=", data.getPkValue())
                        .and("status", "=", StatusEnum.AUDIT.getValue()).and("enable", "=", EnableEnum.ENABLE.getValue());
                for (DynamicObject define : BusinessDataServiceHelper.load(
                        QueryServiceHelper.queryPrimaryKeys("phm_flow_define", filter.toArray(), null, -1).toArray(),
                        EntityMetadataCache.getDataEntityType("phm_flow_define"))) {
                    start(define, "2");
                }
            } else {
                // Any other operation key treats the selected record as the template itself.
                start(data, "1");
            }
        }
    }

    private void start(DynamicObject define, String startType) {
        String graph = define.getString("flowconf_tag");
        // A blank graph stops the operation with the template number in the message, before any
        // version for that template is saved.
        if (StringUtils.isBlank(graph)) {
            throw new KDBizException(String.format(ResManager.loadKDString("流程模板%s没有流程图，不能启动。", "ProcessStartOp_0",
                    "mmc-phm-opplugin", new Object[0]), define.getString("number")));
        }
        Date now = new Date();
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject("phm_process_history");
        // Only root versions (parentid 0) of this template are counted, so copies do not advance
        // the number: a template F1 started twice before gets version 3 and number F1-003; %03d
        // pads to three digits and prints larger numbers in full.
        int version = QueryServiceHelper.queryPrimaryKeys("phm_process_history",
                new QFilter("flowdefine", "=", define.getPkValue()).and("parentid", "=", 0L).toArray(), null, -1).size() + 1;
        history.set("number", String.format("%s-%03d", define.getString("number"), version));
        history.set("flowdefine", define.getPkValue());
        history.set("process", define.getPkValue());
        history.set("milepost", define.get("milepost_id"));
        history.set("data_tag", graph);
        history.set("status", RunningState.RUNNING.getValue());
        history.set("createtime", now);
        history.set("startype", startType);
        // Saved before the nodes so that the version key exists for the nodes and resources that
        // reference it.
        SaveServiceHelper.save(new DynamicObject[]{history});

        // Maps each node id to its parent node ids taken from the graph's edges; a node without an
        // incoming edge has no entry.
        Map<String, List<String>> parentRelations = FlowUtils.getParentRelations(graph);
        for (DynamicObject nodeEntry : define.getDynamicObjectCollection("flownodeentryentity")) {
            // A node is first when the parent map has no entry for it: in a graph a->b, a->c only
            // a starts running, and a node without any edge also counts as first.
            boolean first = !parentRelations.containsKey(nodeEntry.getString("nodeid"));
            DynamicObject node = BusinessDataServiceHelper.newDynamicObject("phm_process_node");
            node.set("historyid", history.getPkValue());
            node.set("nodeid", nodeEntry.getString("nodeid"));
            node.set("node_name", nodeEntry.getString("nodename"));
            node.set("node_status", (first ? RunningState.RUNNING : RunningState.PREPARE).getValue());
            // Only nodes that start now get a creation time; the rest are saved with none.
            node.set("node_createtime", first ? now : null);
            BigDecimal cycle = nodeEntry.getBigDecimal("nodecycle");
            // A missing cycle on the template entry is stored as zero.
            node.set("node_period", cycle == null ? BigDecimal.ZERO : cycle);
            node.set("planbegintime", nodeEntry.getDate("begindate"));
            node.set("planendtime", nodeEntry.getDate("enddate"));
            node.set("personliables", nodeEntry.get("personliable_id"));
            node.set("liableorgs", nodeEntry.get("liableorg_id"));
            DynamicObjectCollection resources = nodeEntry.getDynamicObjectCollection("resourcesubentryentity");
            // The node is controlled when at least one deliverable has the control flag; a node
            // with no deliverables is not controlled.
            node.set("node_iscontrol", resources.stream().anyMatch(resource -> resource.getBoolean("control")));
            // The node is saved before its resources so that they can reference its key.
            SaveServiceHelper.save(new DynamicObject[]{node});
            for (DynamicObject resource : resources) {
                createResource(history, node, nodeEntry, resource);
            }
            // Tasks are created only for nodes that start running now; later nodes get none here.
            if (first) {
                ProcessUpdateUtil.createNodeTasks(history.getPkValue(), node.getPkValue(), nodeEntry);
            }
        }
    }

    /**
     * Turns one deliverable row into a process resource tied to the saved version and node; the
     * resource's org is the node entry's liable org.
     */
    private static void createResource(DynamicObject history, DynamicObject node, DynamicObject nodeEntry, DynamicObject resource) {
        DynamicObject processResource = BusinessDataServiceHelper.newDynamicObject("phm_process_resources");
        processResource.set("resource_processhistory", history.getPkValue());
        processResource.set("entry_node", node.getPkValue());
        processResource.set("resource_nodename", nodeEntry.getString("nodename"));
        processResource.set("resource_type", resource.getString("resourcetype"));
        processResource.set("resource_number", resource.get("resource_id"));
        processResource.set("number", resource.getString("deliverablesnumber"));
        processResource.set("resource_dealtype", resource.getString("dealtype"));
        DynamicObjectCollection roles = resource.getDynamicObjectCollection("role");
        // Only the first role of the role list is kept, and an empty list stores no role.
        processResource.set("resource_role", roles.isEmpty() ? null : roles.get(0).get("fbasedataid_id"));
        processResource.set("resource_org", nodeEntry.get("liableorg_id"));
        SaveServiceHelper.save(new DynamicObject[]{processResource});
    }
}
