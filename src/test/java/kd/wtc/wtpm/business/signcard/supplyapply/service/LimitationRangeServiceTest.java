/*
 * Checks LimitationRangeService.getTimeScope, which turns a range code and a date into the start
 * and end of the calendar window holding that date. Every window is taken around the same sign
 * date, Wednesday 2024-05-15 10:30, and runs from 00:00:00 of its first day to 23:59:59 of its
 * last.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.Tuple;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class LimitationRangeServiceTest {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * The code doubles as the assertion message, so a failure names the range that broke.
     */
    private static void assertScope(String code, String begin, String end) {
        Tuple<Date, Date> scope = LimitationRangeService.getTimeScope(code, WTCDateUtils.str2Date("2024-05-15 10:30:00", PATTERN));
        assertEquals(code, WTCDateUtils.str2Date(begin, PATTERN), scope.item1);
        assertEquals(code, WTCDateUtils.str2Date(end, PATTERN), scope.item2);
    }

    @Test
    public void eachRangeCodeGivesTheWindowHoldingTheSignDate() {
        // The week runs Monday to Sunday, 13 to 19 May; the quarter holding May is April to June.
        assertScope("week", "2024-05-13 00:00:00", "2024-05-19 23:59:59");
        assertScope("month", "2024-05-01 00:00:00", "2024-05-31 23:59:59");
        assertScope("quarter", "2024-04-01 00:00:00", "2024-06-30 23:59:59");
        assertScope("year", "2024-01-01 00:00:00", "2024-12-31 23:59:59");
    }

    @Test
    public void unknownCodeOrNoDateGivesNoWindow() {
        // An unknown code gives a tuple whose two ends are null, not a null tuple.
        Tuple<Date, Date> unknown = LimitationRangeService.getTimeScope("day", new Date());
        assertNull(unknown.item1);
        assertNull(unknown.item2);
        // A null date also gives a tuple, with a null start.
        assertNull(LimitationRangeService.getTimeScope("month", null).item1);
    }
}
