/* Stand-in for the platform's WTCInteDateUtil: formats dates for messages in the JVM default time zone with fixed patterns. */
package kd.wtc.wtbs.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * There is no user time zone or user date format setting here: every method formats with the JVM
 * default time zone and a fixed pattern ("yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd").
 */
public class WTCInteDateUtil {

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private WTCInteDateUtil() {
    }

    public static String formatBySysTzAndUserFmt(Date date) {
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(date);
    }

    public static String formatDateBySysTzAndUserFmt(Date date) {
        return new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    /** Date and time of a Date, LocalDate or LocalDateTime value. */
    public static String formatByUserTzAndFmt(Object date) {
        return formatBySysTzAndUserFmt(WTCDateUtils.toDate(date));
    }
}
