/*
 * Handles operations on process versions, choosing the action for each selected record by the
 * operation key. Finish and delete each change one field and save the record. The two data-table
 * operations hand the version id to ProcessResourceDataTableUpdate. Copy builds a new version: it
 * saves the new header first so its key exists, then re-saves each node under that key while
 * recording old-to-new node ids, and last repoints every copied resource through that map. Unknown
 * keys do nothing.
 */
package kd.mmc.phm.opplugin.process;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.enums.RunningState;
import kd.mmc.phm.mservice.process.ProcessResourceDataTableUpdate;

/**
 * 流程版本的操作：手工终止（finish）结束流程，版本拷贝（processcopy）生成根版本下的新版本（含节点与执行资源），
 * 删除（processdelete）标记为已删除，数据更新（dataupdate）生成填报数据与数据表的差异记录，手工更新（manualupdate）
 * 把有差异的字段写入数据表
 */
public class ProcessHistoryOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject history : e.getDataEntities()) {
            // The same key applies to every record in the loop, so a multi-row operation does one
            // kind of work for all selected versions.
            switch (e.getOperationKey()) {
                case "finish":
                    history.set("status", RunningState.COMPLETED.getValue());
                    SaveServiceHelper.save(new DynamicObject[]{history});
                    break;
                case "processcopy":
                    copy(history);
                    break;
                case "processdelete":
                    // Deletion only sets a flag, so the record and its nodes and resources stay in
                    // storage.
                    history.set("isdelete", "delete");
                    SaveServiceHelper.save(new DynamicObject[]{history});
                    break;
                case "dataupdate":
                    ProcessResourceDataTableUpdate.refreshUpdateDiffs((Long) history.getPkValue());
                    break;
                case "manualupdate":
                    ProcessResourceDataTableUpdate.updateResourceTableData((Long) history.getPkValue(), null, true);
                    break;
                default:
                    break;
            }
        }
    }

    private void copy(DynamicObject history) {
        // A version with parentid 0 is itself a root; copies always hang from the root, so copying
        // a copy whose parentid is 7 still counts and numbers under root 7 instead of building a
        // deeper chain.
        long rootId = history.getLong("parentid") != 0L ? history.getLong("parentid") : history.getLong("id");
        DynamicObject root = BusinessDataServiceHelper.loadSingle(rootId, "phm_process_history");
        // The new suffix is the number of copies already under the root plus one: with root number
        // F1-001 and two copies saved, the new copy becomes F1-001-3.
        int version = QueryServiceHelper.queryPrimaryKeys("phm_process_history",
                new QFilter[]{new QFilter("parentid", "=", rootId)}, null, -1).size() + 1;
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("phm_process_history");
        // These fields come from the version being copied, not from the root, so a copy of a
        // completed version starts out completed too.
        for (String field : new String[]{"flowdefine", "process", "milepost", "data_tag", "status", "startype"}) {
            copy.set(field, history.get(field));
        }
        copy.set("number", root.getString("number") + "-" + version);
        copy.set("parentid", rootId);
        copy.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{copy});

        // Nodes and resources are taken from the version being copied, which may itself be a copy.
        QFilter ofHistory = new QFilter("historyid", "=", history.getPkValue());
        Map<Object, Object> nodeIds = new HashMap<>();
        for (DynamicObject node : BusinessDataServiceHelper.load(
                QueryServiceHelper.queryPrimaryKeys("phm_process_node", ofHistory.toArray(), null, -1).toArray(),
                EntityMetadataCache.getDataEntityType("phm_process_node"))) {
            Object oldId = node.getPkValue();
            // Clearing the id makes the save insert a new node row instead of overwriting the
            // original one; the new key is read back after the save.
            node.set("id", null);
            node.set("historyid", copy.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{node});
            // Old node key to new node key, used below to relink each copied resource to its
            // copied node.
            nodeIds.put(oldId, node.getPkValue());
        }
        DynamicObject[] resources = BusinessDataServiceHelper.load(
                QueryServiceHelper.queryPrimaryKeys("phm_process_resources",
                        new QFilter[]{new QFilter("resource_processhistory", "=", history.getPkValue())}, null, -1).toArray(),
                EntityMetadataCache.getDataEntityType("phm_process_resources"));
        for (DynamicObject resource : resources) {
            resource.set("id", null);
            resource.set("resource_processhistory", copy.getPkValue());
            // entry_node_id still holds the old node's key; the map turns it into the copied node,
            // and a resource whose node was not among the copied nodes gets null.
            resource.set("entry_node", nodeIds.get(resource.get("entry_node_id")));
        }
        // Resources are saved in one batch, after all of them point at the new version and nodes.
        SaveServiceHelper.save(resources);
    }
}
