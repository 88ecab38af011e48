/*
 * Tests the helper checks that decide whether a day's card data for an attendance file may be
 * edited, and the rule for moving a card's tag. Each check returns null when the edit is allowed
 * and a dated message when it is not, so the tests assert either null or the exact text. The first
 * test changes the file's time info and attendance-mode rows in place with update, so each later
 * assertion sees every earlier change, and the order of steps matters.
 */
package kd.wtc.wtpm.business.cardmatch;

import static kd.wtc.wtpm.business.signcard.SupSignTestData.day;
import static kd.wtc.wtpm.business.signcard.SupSignTestData.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CardMatchHelperTest {

    @Test
    public void fileChecksPassOrSayWhyTheDayCannotBeEdited() {
        CardMatchTestData data = new CardMatchTestData();
        // With the untouched test data, both the file check and the shift check allow 2024-03-04.
        assertNull(CardMatchHelper.isLegalAttFile(day("2024-03-04"), data.employeeId, data.boid));
        assertNull(CardMatchHelper.isLegalShift(day("2024-03-04"), data.boid));
        // The assertion shows that the test data has no shift on 2024-03-08, so the shift check
        // names that date.
        assertEquals("2024-03-08未设置排班", CardMatchHelper.isLegalShift(day("2024-03-08"), data.boid));
        // The second argument is an employee id. A freshly generated global id matches no person,
        // so no file is found for the day.
        assertEquals("2024-03-04不存在考勤档案。", CardMatchHelper.isFrozenAttFile(day("2024-03-04"), DB.genGlobalLongId()));

        DynamicObject wtteInfo = new HRBaseServiceHelper("wtp_attfilebase").loadSingle(data.boid)
                .getDynamicObject("wtteinfo");
        // A freeze from 03-01 to 03-04 covers 03-04, which isLegalAttFile then rejects.
        // isFrozenAttFile passes 03-05 because it falls one day after the freeze ends.
        update(wtteInfo, "frozenstartdate", day("2024-03-01"));
        update(wtteInfo, "frozenenddate", day("2024-03-04"));
        assertEquals("2024-03-04人员考勤期间已冻结，不允许修改。",
                CardMatchHelper.isLegalAttFile(day("2024-03-04"), data.employeeId, data.boid));
        assertNull(CardMatchHelper.isFrozenAttFile(day("2024-03-05"), data.employeeId));

        // Setting this mode row to once-card and ending it on 03-05 puts 03-05 under that mode,
        // which the file check then refuses.
        DynamicObject mode = new HRBaseServiceHelper("wtp_modeschedule").loadDynamicObject(new QFilter("attfile", "=", data.boid));
        update(mode, "mode", "oncecard");
        update(mode, "enddate", day("2024-03-05"));
        assertEquals("2024-03-05考勤方式为一次卡。",
                CardMatchHelper.isLegalAttFile(day("2024-03-05"), data.employeeId, data.boid));
        List<DynamicObject> modes = Arrays.asList(new HRBaseServiceHelper("wtp_modeschedule").loadDynamicObjectArray(
                new QFilter("attfile", "=", data.boid).toArray()));
        // getAttMode returns the mode in force on a date. For 2023-12-31, which no row covers, it
        // yields an empty string rather than null, since null would print as "null" after the bar.
        assertEquals("oncecard|", CardMatchHelper.getAttMode(modes, LocalDate.of(2024, 3, 4)) + "|"
                + CardMatchHelper.getAttMode(modes, LocalDate.of(2023, 12, 31)));
        // The end date set above still holds, so 03-05 stays covered and only the message changes.
        update(mode, "mode", "nocard");
        assertEquals("2024-03-05考勤方式为不打卡。",
                CardMatchHelper.isLegalAttFile(day("2024-03-05"), data.employeeId, data.boid));
    }

    @Test
    public void aPointTagMayOnlyMoveToTheNeighbouringShift() {
        // With true, a card may step back one shift (current to previous, next to current), and
        // the messages speak of 下班 cards. With false, it steps forward, and the messages speak of
        // 上班 cards. The auto_ and manual_ prefixes are treated alike.
        assertNull(CardMatchHelper.isLegalTag(true, "auto_current", "manual_previous", day("2024-03-04")));
        // day() gives midnight, which is why each message starts with "2024-03-04 00:00:00".
        assertEquals("2024-03-04 00:00:00只可改为前一个班次下班卡。",
                CardMatchHelper.isLegalTag(true, "manual_current", "manual_next", day("2024-03-04")));
        assertEquals("2024-03-04 00:00:00只可改为当天班次下班卡。",
                CardMatchHelper.isLegalTag(true, "auto_next", "manual_previous", day("2024-03-04")));
        assertNull(CardMatchHelper.isLegalTag(false, "manual_current", "manual_next", day("2024-03-04")));
        assertEquals("2024-03-04 00:00:00只可改为后一个班次上班卡。",
                CardMatchHelper.isLegalTag(false, "auto_current", "manual_previous", day("2024-03-04")));
        assertEquals("2024-03-04 00:00:00只可改为当天班次上班卡。",
                CardMatchHelper.isLegalTag(false, "manual_previous", "manual_next", day("2024-03-04")));
    }
}
