/* Stand-in for the platform's WTCStringUtils: null-safe string checks and comma joining. */
package kd.wtc.wtbs.common.util;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class WTCStringUtils {

    private WTCStringUtils() {
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return Strings.CI.equals(a, b);
    }

    public static boolean isEmpty(String text) {
        return StringUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return StringUtils.isNotEmpty(text);
    }

    /** Joins the parts with "," (no spaces), e.g. a field list for a query. */
    public static String joinOnComma(String... parts) {
        return String.join(",", parts);
    }
}
