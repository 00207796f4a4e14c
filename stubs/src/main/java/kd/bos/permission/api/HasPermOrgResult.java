// Stand-in for the permission service's API: the organisations in which a user holds a permission.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {

    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(List<Long> hasPermOrgs) {
        this.hasPermOrgs = hasPermOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
