/* Stand-in for the platform's permission service: the stand-in's users may see every org. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return new HasPermOrgResult(true, new ArrayList<>());
    }
}
