// Stand-in for the host platform's organisation service, over the bos_org records and their parents.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** The orgs below the given ones, at any depth, and the given ones too when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(long viewType, List<Long> orgIds, boolean includeSelf) {
        List<Long> found = new ArrayList<>();
        if (includeSelf) {
            found.addAll(orgIds);
        }
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter("parent", "in", level).toArray())) {
                if (!found.contains(org.getLong("id")) && !orgIds.contains(org.getLong("id"))) {
                    found.add(org.getLong("id"));
                    next.add(org.getLong("id"));
                }
            }
            level = next;
        }
        return found;
    }
}
