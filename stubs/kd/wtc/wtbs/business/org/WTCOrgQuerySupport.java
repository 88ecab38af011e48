/* Stand-in for the platform's organisation queries, over the admin orgs of the store (haos_adminorghr with its parentorg). */
package kd.wtc.wtbs.business.org;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class WTCOrgQuerySupport {

    private static final WTCOrgQuerySupport INSTANCE = new WTCOrgQuerySupport();

    public static WTCOrgQuerySupport getInstance() {
        return INSTANCE;
    }

    /**
     * Every org below the given ones, at any depth, each as {orgId}. The org tree has no dated
     * versions here, so the date does not narrow it.
     */
    public List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIds, Date date) {
        List<Map<String, Object>> subOrgs = new ArrayList<>();
        List<Long> parents = new ArrayList<>(orgIds);
        while (!parents.isEmpty()) {
            DynamicObject[] children = ORM.load("haos_adminorghr", new QFilter("parentorg", "in", parents).toArray());
            parents = new ArrayList<>();
            for (DynamicObject child : children) {
                Map<String, Object> subOrg = new HashMap<>(1);
                subOrg.put("orgId", child.getLong("id"));
                subOrgs.add(subOrg);
                parents.add(child.getLong("id"));
            }
        }
        return subOrgs;
    }
}
