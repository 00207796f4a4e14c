/*
 * Writes and retires error logs for resources handled while a process version runs, and keeps the
 * version's exception description in line with them. A caller builds one log with createErrorLog,
 * which keeps it in the instance, may retire older matching logs with clearCurrentErrorLog, then
 * saves it with insertErrorLog, which also copies its message onto the version. The static methods
 * count, retire or re-derive logs by version, node and resource; retiring sets enable to the
 * disabled value instead of deleting rows. Because the instance holds a single pending log,
 * clearCurrentErrorLog and insertErrorLog must come after createErrorLog.
 */
package kd.mmc.phm.common.serviece.workbench;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.EnableEnum;
import kd.mmc.phm.common.enums.DealTypeEnum;
import kd.mmc.phm.common.enums.ProcessErrorTypeEnum;

/**
 * 流程计算日志（phm_process_calclog）：流程运行中资源处理出错的日志。有效（enable 为 "1"）的日志表示流程出现异常，
 * 流程版本的异常说明（exceptiondesc）为最近一条有效日志的异常信息
 */
public class ProcessCalcLogService {

    /**
     * Entity key used by every query, load and save in this class.
     */
    private static final String CALCLOG = "phm_process_calclog";

    /** 将要写入的日志 */
    private DynamicObject errorLog;

    /**
     * 流程版本（节点、节点资源不为 null 时只取该节点、节点资源的）的有效错误日志数
     */
    public static int hasErrorLog(Long historyId, Long nodeId, Long nodeResourceId) {
        // Only enabled logs are counted, and the node and node-resource filters are added only
        // when given. Example: nodeId 5 with nodeResourceId null counts the version's enabled logs
        // on node 5 across all of its resources.
        QFilter filter = new QFilter("history", "=", historyId).and(new QFilter("enable", "=", EnableEnum.ENABLE.getValue()));
        if (nodeId != null) {
            filter.and(new QFilter("node", "=", nodeId));
        }
        if (nodeResourceId != null) {
            filter.and(new QFilter("noderesource", "=", nodeResourceId));
        }
        // Only primary keys are fetched, and their number is the result.
        return QueryServiceHelper.queryPrimaryKeys(CALCLOG, filter.toArray(), null, -1).size();
    }

    /**
     * 使该类型（null 为全部类型）的、流程版本节点中资源的有效错误日志失效；节点资源为 null、角色为 null 或 0 时不按其过滤
     */
    public static void clearErrorLog(String errorType, Long historyId, Long nodeId, Long nodeResourceId, Long resourceId,
            Long roleId) {
        // Version, node and resource are always part of the filter, unlike the error type, node
        // resource and role that follow.
        QFilter filter = new QFilter("history", "=", historyId).and(new QFilter("node", "=", nodeId))
                .and(new QFilter("resource", "=", resourceId)).and(new QFilter("enable", "=", EnableEnum.ENABLE.getValue()));
        if (errorType != null) {
            filter.and(new QFilter("errortype", "=", errorType));
        }
        if (nodeResourceId != null) {
            filter.and(new QFilter("noderesource", "=", nodeResourceId));
        }
        // A role of 0 is treated like no role at all, so an unset role id does not narrow the
        // match.
        if (roleId != null && roleId != 0L) {
            filter.and(new QFilter("roles.fbasedataid", "=", roleId));
        }
        // Matching logs are disabled, not deleted, so they stay stored but no longer count in
        // hasErrorLog or clearProcessError.
        disable(filter);
    }

    /**
     * 流程版本的异常说明为最近一条有效错误日志的异常信息，没有时清空
     */
    public static void clearProcessError(Long historyId) {
        // Sorting by id descending with a limit of 1 picks the enabled log with the highest id,
        // the one treated as most recent.
        DynamicObjectCollection logs = QueryServiceHelper.query(CALCLOG, "exceptionmsg", new QFilter[]{
                new QFilter("history", "=", historyId), new QFilter("enable", "=", EnableEnum.ENABLE.getValue())}, "id desc", 1);
        // With no enabled log left, null is written, which clears the description.
        setProcessError(historyId, logs.isEmpty() ? null : logs.get(0).getString("exceptionmsg"));
    }

    /**
     * 流程节点的名称
     */
    public static String getNodeName(Long nodeId) {
        DynamicObject node = QueryServiceHelper.queryOne("phm_process_node", "node_name",
                new QFilter[]{new QFilter("id", "=", nodeId)});
        // Null when no node has this id.
        return node == null ? null : node.getString("node_name");
    }

    /**
     * 异常的信息，没有信息时为异常的类名
     */
    public static String getExceptionMsg(Exception exception) {
        // Example: a NullPointerException created without a message yields its fully qualified
        // class name, so the logged message is not null for any exception passed in.
        return exception.getMessage() == null ? exception.getClass().getName() : exception.getMessage();
    }

    /**
     * 生成一条有效的错误日志（待 insertErrorLog 写入）；组织为 null 时为当前登录组织，开始、结束时间为 null 时为当前时间
     */
    public void createErrorLog(ProcessErrorTypeEnum errorType, DealTypeEnum dealType, Long historyId, Long nodeId,
            String nodeName, Long nodeResourceId, String resourceType, Long resourceId, String resourceName,
            String resourceVersionNumber, String resourceNumber, List<Long> roleIds, String roleName, Long userId,
            String userName, Long orgId, String exceptionMsg, Date beginTime, Date endTime) {
        // One timestamp serves both defaults, so a log given neither time gets identical begin and
        // end times.
        Date now = new Date();
        errorLog = BusinessDataServiceHelper.newDynamicObject(CALCLOG);
        // Error type is stored as the enum's value while deal type is stored as its name; code
        // reading these fields must compare against the same form.
        errorLog.set("errortype", errorType.getValue());
        errorLog.set("dealtype", dealType.getName());
        errorLog.set("history", historyId);
        errorLog.set("node", nodeId);
        errorLog.set("nodename", nodeName);
        errorLog.set("noderesource", nodeResourceId);
        errorLog.set("resourcetype", resourceType);
        errorLog.set("resource", resourceId);
        errorLog.set("resourcename", resourceName);
        errorLog.set("resourceversion", resourceVersionNumber);
        errorLog.set("resourcenumber", resourceNumber);
        // Each role id becomes a new row of the roles collection; roleIds must not be null, an
        // empty list adds no roles, and a repeated id adds a second row.
        DynamicObjectCollection roles = errorLog.getDynamicObjectCollection("roles");
        for (Long roleId : roleIds) {
            roles.addNew().set("fbasedataid", roleId);
        }
        errorLog.set("rolename", roleName);
        errorLog.set("user", userId);
        errorLog.set("username", userName);
        // A missing org falls back to the org of the current request context.
        errorLog.set("org", orgId == null ? RequestContext.get().getOrgId() : orgId);
        errorLog.set("exceptionmsg", exceptionMsg);
        errorLog.set("begintime", beginTime == null ? now : beginTime);
        errorLog.set("endtime", endTime == null ? now : endTime);
        // New logs start enabled, so once saved they count in hasErrorLog and in the version's
        // description.
        errorLog.set("enable", EnableEnum.ENABLE.getValue());
    }

    /**
     * 使与将要写入的日志同一类型、流程版本、节点与资源的有效日志失效
     */
    public void clearCurrentErrorLog() {
        // Node resource and role are passed as null, so logs of the same type, version, node and
        // resource are retired whatever their node resource or roles. Running this before
        // insertErrorLog keeps the new log itself from being disabled, since it is not yet saved.
        clearErrorLog(errorLog.getString("errortype"), (Long) errorLog.get("history_id"), (Long) errorLog.get("node_id"), null,
                (Long) errorLog.get("resource"), null);
    }

    /**
     * 写入日志，流程版本的异常说明为它的异常信息
     */
    public void insertErrorLog() {
        // The log is saved first and only then is its message written as the version's
        // description.
        SaveServiceHelper.save(new DynamicObject[]{errorLog});
        setProcessError(errorLog.getLong("history_id"), errorLog.getString("exceptionmsg"));
    }

    private static void disable(QFilter filter) {
        // Loads only the enable field of each matching log, switches each to disabled and saves
        // them all in one batch; with no match an empty array is saved.
        DynamicObject[] logs = BusinessDataServiceHelper.load(CALCLOG, "enable", filter.toArray());
        for (DynamicObject log : logs) {
            log.set("enable", EnableEnum.DISABLE.getValue());
        }
        SaveServiceHelper.save(logs);
    }

    /** 流程版本的异常说明 */
    public static void setProcessError(Long historyId, String exceptionMsg) {
        // A history id that loads nothing is skipped, so no description is written.
        DynamicObject history = BusinessDataServiceHelper.loadSingle(historyId, "phm_process_history");
        if (history != null) {
            history.set("exceptiondesc", exceptionMsg);
            SaveServiceHelper.save(new DynamicObject[]{history});
        }
    }
}
