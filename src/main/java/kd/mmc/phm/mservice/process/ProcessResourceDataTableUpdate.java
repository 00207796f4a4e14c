package kd.mmc.phm.mservice.process;

import java.util.List;

import kd.mmc.phm.common.domian.process.MainDataUpateParam;

/**
 * 流程执行资源的数据表更新
 */
public class ProcessResourceDataTableUpdate {

    private ProcessResourceDataTableUpdate() {
    }

    public static void updateResourceTableData(Long historyId, List<MainDataUpateParam> params, boolean auto) {
        // TODO
    }
}
