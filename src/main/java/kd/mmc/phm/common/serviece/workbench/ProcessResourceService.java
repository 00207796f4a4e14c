/*
 * Static lookups of resource ids: the ids attached to a process node, optionally of one type, and
 * which of a given set of ids are bill templates, optionally of one template type. Both queries
 * pass their rows through distinctIds, which keeps the first occurrence of each non-zero id in
 * query order.
 */
package kd.mmc.phm.common.serviece.workbench;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 流程执行资源（phm_process_resources）的查询
 */
public class ProcessResourceService {

    private ProcessResourceService() {
    }

    /**
     * 流程节点的资源 id（resource_number），每个一次；resourceType 为 null 时为全部类型的资源
     */
    public static List<Long> getNodeResources(String resourceType, Long nodeEntryId) {
        // The node entry id is always filtered on; resource_type is added only when a type is
        // given.
        QFilter filter = new QFilter("entry_node", "=", nodeEntryId);
        if (resourceType != null) {
            filter.and(new QFilter("resource_type", "=", resourceType));
        }
        return distinctIds(QueryServiceHelper.query("phm_process_resources", "resource_number", filter.toArray()),
                "resource_number");
    }

    /**
     * 资源 id 中的单据模板；filtervalue 不为空时只取模板类型（tempclassify）为该值的
     */
    public static List<Long> getDataTempIds(String filtervalue, List<Long> resourceIds) {
        // The in filter takes resourceIds as given; a blank filtervalue (null, empty or only
        // spaces) adds no template-type condition.
        QFilter filter = new QFilter("id", "in", resourceIds);
        if (StringUtils.isNotBlank(filtervalue)) {
            filter.and(new QFilter("tempclassify", "=", filtervalue));
        }
        return distinctIds(QueryServiceHelper.query("phm_billtemp", "id", filter.toArray()), "id");
    }

    private static List<Long> distinctIds(List<DynamicObject> rows, String field) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            long id = row.getLong(field);
            // Zero is read as an empty reference and dropped, and contains keeps each id once.
            // Example: rows 7, 0, 7, 3 give [7, 3].
            if (id != 0L && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
