// Stand-in for the host platform's code rules: every entity numbers its records with one plain rule,
// the entity's name after its app prefix, a dash and a running number of eight digits
// (phm_tasknotice: "tasknotice-00000001"), counted in the store.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class CodeRuleServiceHelper {

    public static String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = getNumber(entityNumber, dataEntity, orgId);
        }
        return numbers;
    }

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        Store.update("CREATE TABLE IF NOT EXISTS t_bos_coderule_seq (fentity VARCHAR PRIMARY KEY, fvalue BIGINT)");
        Store.update("MERGE INTO t_bos_coderule_seq (fentity, fvalue) KEY (fentity) SELECT ?, COALESCE(MAX(fvalue), 0) + 1 FROM "
                + "t_bos_coderule_seq WHERE fentity = ?", entityNumber, entityNumber);
        long value = ((Number) Store.query("SELECT fvalue FROM t_bos_coderule_seq WHERE fentity = ?",
                new Object[] {entityNumber}).rows.get(0)[0]).longValue();
        return String.format("%s-%08d", entityNumber.substring(entityNumber.indexOf('_') + 1), value);
    }
}
