package kd.mmc.phm.common.util.datatemp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.phm.common.consts.CommonConsts;
import kd.mmc.phm.common.spread.model.Cell;

/**
 * 多行形态模板的预置数据：主数据设置的查询（baseset）每返回一个值，在模板行之后生成一行，值写入选择列。
 */
public class MultiTempConfigParse {

    private MultiTempConfigParse() {
    }

    /**
     * The rows of a multi-row template: "cellList" the cells of the select column, one a row from
     * "startRow" (the template's realrow) on; "endRow" the row after the last one.
     */
    public static Map<String, Object> getDataBytempId(long tempId, Long processHistoryId, Long nodeEntryId, long orgId) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(tempId, "phm_billtemp");
        int startRow = template.getInt("realrow");
        List<Cell> cells = new ArrayList<>();
        DynamicObject tempConf = template.getDynamicObject("tempconf");
        tempConf = tempConf == null ? null : BusinessDataServiceHelper.loadSingle(tempConf.getPkValue(), "phm_billtemp_set");
        String sql = tempConf == null ? null : tempConf.getString("baseset");
        String selectLine = tempConf == null ? null : tempConf.getString("selectline");
        if (StringUtils.isNotBlank(sql) && StringUtils.isNotBlank(selectLine)) {
            int col = Integer.parseInt(selectLine);
            List<Object> values = DB.query(CommonConsts.ROUTE_PHM, sql, rs -> {
                List<Object> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(rs.getObject(1));
                }
                return list;
            });
            for (Object value : values) {
                cells.add(new Cell(startRow + cells.size(), col, value));
            }
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("cellList", cells);
        data.put("startRow", startRow);
        data.put("endRow", startRow + cells.size());
        return data;
    }
}
