/* Stand-in for the platform's date utilities: the system and the user time zone are both the JVM's default zone. */
package kd.bos.service;

import java.util.TimeZone;

public class KDDateUtils {

    private KDDateUtils() {
    }

    public static TimeZone getSysTimeZone() {
        return TimeZone.getDefault();
    }

    public static TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }
}
