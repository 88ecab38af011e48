/* Stand-in for the platform's WTCDateUtils: date arithmetic and conversions in the JVM default time zone. */
package kd.wtc.wtbs.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WTCDateUtils {

    private static final LocalTime DAY_LAST_TIME = LocalTime.of(23, 59, 59);

    private WTCDateUtils() {
    }

    public static Date addDays(Date date, int days) {
        return toDate(toLocalDateTime(date).plusDays(days));
    }

    /** Same as addDays: the date moved by the given number of days, time of day kept. */
    public static Date getCustomDate(Date date, int days) {
        return addDays(date, days);
    }

    public static Date getBeforeDate(Date date) {
        return addDays(date, -1);
    }

    public static Date getNextDate(Date date) {
        return addDays(date, 1);
    }

    /** Both ends inclusive. */
    public static boolean betweenDate(LocalDateTime point, LocalDateTime start, LocalDateTime end) {
        return !point.isBefore(start) && !point.isAfter(end);
    }

    /** Compares calendar days only; both ends inclusive. */
    public static boolean betweenDay(Date date, Date start, Date end) {
        LocalDate day = toLocalDate(date);
        return !day.isBefore(toLocalDate(start)) && !day.isAfter(toLocalDate(end));
    }

    /** Seconds from start to end (negative when end is earlier). */
    public static int calcDuringSecond(LocalDateTime start, LocalDateTime end) {
        return (int) Duration.between(start, end).getSeconds();
    }

    public static Date cutDateSecondAndMillisecond(Date date) {
        return toDate(toLocalDateTime(date).truncatedTo(ChronoUnit.MINUTES));
    }

    /** A null date gives null. */
    public static String date2Str(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date str2Date(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Cannot parse date '" + text + "' with pattern " + pattern, e);
        }
    }

    /** Calendar days from start to end (Date, LocalDate or LocalDateTime values). */
    public static int daysBetween(Object start, Object end) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(toDate(start)), toLocalDate(toDate(end)));
    }

    /** Midnight of the given day. */
    public static Date getZeroDate(Date date) {
        return toDate(toLocalDate(date));
    }

    public static Date getDayStart(Date date) {
        return getZeroDate(date);
    }

    /** 23:59:59 of the given day. */
    public static Date getDayLastDate(Date date) {
        return dayLast(toLocalDate(date));
    }

    public static Date getDayEnd(Date date) {
        return getDayLastDate(date);
    }

    /** Midnight of the given day plus a time of day in seconds. */
    public static Date getDate(Date day, Integer secondsOfDay) {
        return toDate(toLocalDate(day).atStartOfDay().plusSeconds(secondsOfDay));
    }

    /** Every day from start to end inclusive, each at midnight. */
    public static List<Date> getDays(Date start, Date end) {
        List<Date> days = new ArrayList<>();
        LocalDate last = toLocalDate(end);
        for (LocalDate day = toLocalDate(start); !day.isAfter(last); day = day.plusDays(1)) {
            days.add(toDate(day));
        }
        return days;
    }

    /** Monday of the week, at midnight. */
    public static Date getBeginDayOfWeek(Date date) {
        return toDate(toLocalDate(date).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)));
    }

    /** Sunday of the week, at 23:59:59. */
    public static Date getEndDayOfWeek(Date date) {
        return dayLast(toLocalDate(date).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)));
    }

    public static Date getBeginDayOfMonth(Date date) {
        return toDate(toLocalDate(date).withDayOfMonth(1));
    }

    public static Date getEndDayOfMonth(Date date) {
        return dayLast(toLocalDate(date).with(TemporalAdjusters.lastDayOfMonth()));
    }

    public static Date getStartDayOfQuarter(Date date) {
        LocalDate day = toLocalDate(date);
        int firstMonth = (day.getMonthValue() - 1) / 3 * 3 + 1;
        return toDate(LocalDate.of(day.getYear(), firstMonth, 1));
    }

    public static Date getEndDayOfQuarter(Date date) {
        LocalDate quarterStart = toLocalDate(getStartDayOfQuarter(date));
        return dayLast(quarterStart.plusMonths(3).minusDays(1));
    }

    public static Date getBeginDayOfYear(Date date) {
        return toDate(toLocalDate(date).withDayOfYear(1));
    }

    public static Date getEndDayOfYear(Date date) {
        return dayLast(toLocalDate(date).with(TemporalAdjusters.lastDayOfYear()));
    }

    /** Earliest non-null date, or null when there is none. */
    public static Date getMinDate(Date[] dates) {
        Date min = null;
        for (Date date : dates) {
            if (date != null && (min == null || date.before(min))) {
                min = date;
            }
        }
        return min;
    }

    /** Latest non-null date, or null when there is none. */
    public static Date getMaxDate(Date[] dates) {
        Date max = null;
        for (Date date : dates) {
            if (date != null && (max == null || date.after(max))) {
                max = date;
            }
        }
        return max;
    }

    /** Closed intervals [start1, end1] and [start2, end2] share at least one instant. */
    public static boolean hasIntersectionLCRC(Date start1, Date end1, Date start2, Date end2) {
        return !start1.after(end2) && !start2.after(end1);
    }

    /** Same calendar day. */
    public static boolean isSameDate(Date date1, Date date2) {
        return toLocalDate(date1).equals(toLocalDate(date2));
    }

    /** Converts a Date, LocalDate (midnight) or LocalDateTime; null stays null. */
    public static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDate) {
            return toDate((LocalDate) value, ZoneId.systemDefault());
        }
        throw new IllegalArgumentException("Not a date: " + value.getClass().getName());
    }

    public static Date toDate(LocalDate localDate, ZoneId zoneId) {
        return Date.from(localDate.atStartOfDay(zoneId).toInstant());
    }

    public static LocalDate toLocalDate(Date date) {
        return date == null ? null : toLocalDateTime(date).toLocalDate();
    }

    public static LocalDateTime toLocalDateTime(Date date) {
        // epoch millis rather than Date.toInstant(), which java.sql.Date does not support
        return date == null ? null : LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
    }

    private static Date dayLast(LocalDate day) {
        return toDate(day.atTime(DAY_LAST_TIME));
    }
}
