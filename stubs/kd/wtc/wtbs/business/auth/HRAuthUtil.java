/*
 * Stand-in for the platform's HR permission helper: the fields of attendance files that a sharded
 * task keeps per file (attPersonId, attFileId, attFileBoId, orgId, adminOrgId), read from the
 * file versions queried with ATT_FILE_SHARD_TASK_PROPERTY.
 */
package kd.wtc.wtbs.business.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HRAuthUtil {

    public static final String ATT_FILE_SHARD_TASK_PROPERTY = "id,boid,employee,org,affiliateadminorg";

    private HRAuthUtil() {
    }

    public static List<Map<String, Object>> getAuthFieldByAttFileDynBatch(List<DynamicObject> attFiles) {
        List<Map<String, Object>> details = new ArrayList<>(attFiles.size());
        for (DynamicObject attFile : attFiles) {
            Map<String, Object> detail = new HashMap<>(8);
            detail.put("attPersonId", attFile.getLong("employee"));
            detail.put("attFileId", attFile.getLong("id"));
            detail.put("attFileBoId", attFile.getLong("boid"));
            detail.put("orgId", attFile.getLong("org"));
            detail.put("adminOrgId", attFile.getLong("affiliateadminorg"));
            details.add(detail);
        }
        return details;
    }
}
