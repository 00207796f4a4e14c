/*
 * Runs one parameterized SQL statement on the phm database route over many parameter rows, in
 * chunks.
 */
package kd.mmc.phm.common.util;

import java.util.List;

import kd.bos.db.DB;

/**
 * phm 库上的 SQL 执行
 */
public class DBUtils {

    private static final int BATCH_SIZE = 1000;

    private DBUtils() {
    }

    /** 按参数行批量执行同一条 SQL，每批至多 1000 行 */
    public static void executeBatch(String sql, List<Object[]> params) {
        // For example, 2500 rows run as 0–999, 1000–1999 and 2000–2499, and an empty list runs
        // nothing.
        for (int from = 0; from < params.size(); from += BATCH_SIZE) {
            DB.executeBatch(PHMUtils.phmDBRoute, sql, params.subList(from, Math.min(from + BATCH_SIZE, params.size())));
        }
    }
}
