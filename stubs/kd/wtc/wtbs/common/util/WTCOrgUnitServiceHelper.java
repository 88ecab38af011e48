/* Stand-in for the platform's org helper: the HR root org is the admin org of the store without a parent (the lowest id of them; 0 without any). */
package kd.wtc.wtbs.common.util;

import java.util.Arrays;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class WTCOrgUnitServiceHelper {

    private WTCOrgUnitServiceHelper() {
    }

    public static long getHRDefaultRootOrgId() {
        return Arrays.stream(ORM.load("haos_adminorghr", new QFilter("parentorg", "=", 0L).toArray()))
                .mapToLong(org -> org.getLong("id")).min().orElse(0L);
    }
}
