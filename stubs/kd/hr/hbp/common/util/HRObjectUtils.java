/* Stand-in for the platform's HRObjectUtils: null or empty (string, collection, map, array) check, via commons-lang3. */
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.ObjectUtils;

public class HRObjectUtils {

    private HRObjectUtils() {
    }

    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }
}
