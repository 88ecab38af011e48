/* Stand-in for the platform's org-unit service: the orgs of a view are the admin orgs of the store (haos_adminorghr); there is one view. */
package kd.bos.servicehelper.org;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.ORM;

public class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    public static List<Long> getAllOrgByViewId(long viewId, boolean includeDisabled) {
        return Arrays.stream(ORM.load("haos_adminorghr", null)).map(org -> org.getLong("id")).collect(Collectors.toList());
    }
}
