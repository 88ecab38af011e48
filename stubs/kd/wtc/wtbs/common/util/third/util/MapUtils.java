/* Stand-in for the platform's MapUtils: null-safe map emptiness check. */
package kd.wtc.wtbs.common.util.third.util;

import java.util.Map;

public class MapUtils {

    private MapUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
