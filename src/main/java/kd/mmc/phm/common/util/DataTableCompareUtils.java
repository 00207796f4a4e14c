package kd.mmc.phm.common.util;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据表的数据比对：被引用的数据表在数据变动前留存备份（表名加_bak），以便比对差异
 */
public class DataTableCompareUtils {

    private static final String BACKUP_SUFFIX = "_bak";

    private DataTableCompareUtils() {
    }

    /**
     * 抽取前，备份触发器的目标数据表中被引用的那些
     *
     * @return 是否有数据表做了备份
     */
    public static boolean beforeCompareTable(List<String> triggerNumbers) {
        boolean compared = false;
        for (String table : DataCopyTaskUtil.getTargetTables(triggerNumbers)) {
            if (validateRef(table)) {
                DB.execute(PHMUtils.phmDBRoute, "DROP TABLE IF EXISTS " + table + BACKUP_SUFFIX);
                DB.execute(PHMUtils.phmDBRoute, "CREATE TABLE " + table + BACKUP_SUFFIX + " AS SELECT * FROM " + table);
                compared = true;
            }
        }
        return compared;
    }

    /**
     * 数据表是否被特征值引用
     */
    public static boolean validateRef(String table) {
        return QueryServiceHelper.exists("phm_eigenvalue_releation", new QFilter("datatable.number", "=", table).toArray());
    }
}
