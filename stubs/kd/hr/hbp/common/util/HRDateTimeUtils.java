/* Stand-in for the platform's HRDateTimeUtils: turns epoch milliseconds into a Date. */
package kd.hr.hbp.common.util;

import java.util.Date;

public class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    public static Date convertDate(long epochMillis) {
        return new Date(epochMillis);
    }
}
