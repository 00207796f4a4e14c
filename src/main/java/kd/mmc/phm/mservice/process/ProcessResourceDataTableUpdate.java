package kd.mmc.phm.mservice.process;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mmc.phm.common.domian.process.MainDataUpateParam;

/**
 * 流程执行资源的数据表更新：按差异记录把资源的最新数据写入数据表。
 * 写入依据单据模板各列与数据表字段的对应，单据模板尚未给出这一对应，因此暂不能更新，调用时提示。
 */
public class ProcessResourceDataTableUpdate {

    private ProcessResourceDataTableUpdate() {
    }

    public static void updateResourceTableData(Long historyId, List<MainDataUpateParam> params, boolean auto) {
        throw new KDBizException(ResManager.loadKDString("单据模板未设置数据表字段，不能更新数据表。",
                "ProcessResourceDataTableUpdate_0", "mmc-phm-mservice", new Object[0]));
    }
}
