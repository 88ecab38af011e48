/* Stand-in for the platform's HRCollUtil: null-safe collection emptiness checks. */
package kd.hr.hbp.common.util;

import java.util.Collection;

public class HRCollUtil {

    private HRCollUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
