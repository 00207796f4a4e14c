/*
 * Deletes sch_schedule records of a process version by schedule number: the plain number for the
 * plan-update schedule, and the number with "_eigenvalue" appended for the eigenvalue-polling
 * schedule.
 */
package kd.mmc.phm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 业务流程的调度计划：按流程版本编码命名的调度计划（sch_schedule），计划更新为编码本身，特征值轮询为编码加 "_eigenvalue"
 */
public class ScheduleUtils {

    private static final String SCH_SCHEDULE = "sch_schedule";

    private ScheduleUtils() {
    }

    /**
     * 删除流程版本的计划更新调度
     */
    public static void deleteSuheduPlanByprocesshistoryNumber(String number) {
        DeleteServiceHelper.delete(SCH_SCHEDULE, new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * 删除流程版本的特征值轮询调度
     */
    public static void deleteEigenvaluePollingScheduleByFlowHistoryNumber(String number) {
        // A number "P01" deletes only the schedule numbered "P01_eigenvalue"; the plan-update
        // schedule "P01" stays.
        DeleteServiceHelper.delete(SCH_SCHEDULE, new QFilter[]{new QFilter("number", "=", number + "_eigenvalue")});
    }
}
