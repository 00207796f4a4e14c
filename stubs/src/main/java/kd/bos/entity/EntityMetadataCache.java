// Stand-in for the host platform's metadata cache: entity types read from the metadata files, and the
// operations of an entity (a bill or base data has the host's own: save ... delete, refresh; a dynamic
// form only close).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Metadata;

public class EntityMetadataCache {

    private static final String[][] BILL_OPERATIONS = {{"save", "保存"}, {"submit", "提交"}, {"unsubmit", "撤销"},
        {"audit", "审核"}, {"unaudit", "反审核"}, {"delete", "删除"}, {"refresh", "刷新"}, {"close", "关闭"}};

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.require(entityNumber);
    }

    /** The operations (key, type, name by language) of the entity of that number, or of that business object's id. */
    public static List<Map<String, Object>> getDataEntityOperate(String entityId) {
        MainEntityType type = Metadata.get(entityId);
        if (type == null && entityId.matches("\\d+")) {
            DynamicObject entityObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(entityId), "bos_entityobject");
            type = entityObject == null ? null : Metadata.get(entityObject.getString("number"));
        }
        if (type == null) {
            throw new IllegalArgumentException("no metadata for " + entityId);
        }
        boolean bill = "bill".equals(type.getKind()) || "base".equals(type.getKind());
        List<Map<String, Object>> operations = new ArrayList<>();
        for (String[] operation : bill ? BILL_OPERATIONS : new String[][] {BILL_OPERATIONS[BILL_OPERATIONS.length - 1]}) {
            Map<String, Object> meta = new LinkedHashMap<>();
            meta.put("key", operation[0]);
            meta.put("type", operation[0]);
            meta.put("name", Collections.singletonMap("zh_CN", operation[1]));
            operations.add(meta);
        }
        return operations;
    }
}
