/* Stand-in for the platform's StringUtils: null-safe string checks, via commons-lang3. */
package kd.bos.dataentity.utils;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.Strings.CS.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return org.apache.commons.lang3.Strings.CI.equals(a, b);
    }

    public static boolean isEmpty(String text) {
        return org.apache.commons.lang3.StringUtils.isEmpty(text);
    }
}
