/* Stand-in for the platform's HRStringUtils: null-safe string checks, via commons-lang3. */
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class HRStringUtils {

    private HRStringUtils() {
    }

    /** Whether str ends with suffix, ignoring case (commons-lang3 argument order). */
    public static boolean endsWithIgnoreCase(String str, String suffix) {
        return Strings.CI.endsWith(str, suffix);
    }

    public static boolean equals(String a, String b) {
        return Strings.CS.equals(a, b);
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
}
