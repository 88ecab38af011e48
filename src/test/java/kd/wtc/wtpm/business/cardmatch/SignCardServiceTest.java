/*
 * Exercises SignCardService, AutoSignApplyTask and CardMatchHelper against CardMatchTestData
 * fixtures that each test builds fresh, so one test's rows never share ids with another's. Tests
 * that read matched results first run startMatch for 2024-03-04 only, which leaves the fixture's
 * 03-05 punches stored but unmatched, and several assertions depend on that contrast. Private
 * helpers reduce service results to short sorted strings or lists so that each assertion compares
 * a single value. The purge test builds bare file rows itself and counts what each call removes.
 */
package kd.wtc.wtpm.business.cardmatch;

import static kd.wtc.wtpm.business.signcard.SupSignTestData.day;
import static kd.wtc.wtpm.business.signcard.SupSignTestData.save;
import static org.junit.Assert.assertEquals;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.SignCardDTO;
import kd.wtc.wtbs.common.model.sign.SignCardDailyResp;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

public class SignCardServiceTest {

    /**
     * JUnit creates a new test instance for each method, so each test gets its own service.
     */
    private final SignCardService service = new SignCardService();

    @Test
    public void dayViewsShowTheShiftAndTheMatchedPointsWithTheirAddresses() {
        CardMatchTestData data = new CardMatchTestData();
        // Only 03-04 is matched. Later assertions about 03-05 depend on its punches staying
        // unmatched.
        service.startMatch(day("2024-03-04"), data.employeeId, data.boid);
        // Sign points are shown with seconds and followed by the address of the fixture's device.
        String signs = "[2024-03-04 08:55:00@Gate 1, 2024-03-04 18:05:00@Gate 1]";

        // The result is keyed by day, and each day maps field names to values.
        Map<String, Object> byEmployee = service.getShiftAndSignCardDetail(data.employeeId, day("2024-03-04"), day("2024-03-04"))
                .get(day("2024-03-04"));
        assertEquals("manycard false [2024-03-04 09:00:00-2024-03-04 18:00:00]", shift(byEmployee));
        assertEquals(signs, signs(byEmployee));
        Map<Date, Map<String, Object>> byFile = service.getSignCardDetailByAttFileBoIds(Collections.singletonMap(data.boid,
                range("2024-03-04", "2024-03-08"))).get(data.boid);
        assertEquals("day shift", byFile.get(day("2024-03-04")).get("shiftname"));
        assertEquals(signs, signs(byFile.get(day("2024-03-04"))));
        // 03-05 is rostered, so its shift appears, but its punches were never matched, so "sign"
        // is null.
        assertEquals("manycard false [2024-03-05 09:00:00-2024-03-05 18:00:00] null", shift(byFile.get(day("2024-03-05"))) + " "
                + byFile.get(day("2024-03-05")).get("sign"));
        // 03-08 falls after the last rostered day (03-07), so the day carries a message instead of
        // shift data.
        assertEquals("shift scheduling is not set", byFile.get(day("2024-03-08")).get("message"));
        Map<String, Object> batch = service.batchGetSignCardDetail(Collections.singleton(data.boid), day("2024-03-04"),
                day("2024-03-04")).get(data.boid).get(day("2024-03-04"));
        assertEquals(shift(byEmployee), shift(batch));
        assertEquals(signs, signs(batch));
    }

    @Test
    public void dailyCountsAndEffectiveCardChecksReadTheMatchedCards() {
        CardMatchTestData data = new CardMatchTestData();
        service.startMatch(day("2024-03-04"), data.employeeId, data.boid);

        // For the matched day 03-04 the expected counts are 1 must-sign and 1 actual. For 03-05
        // the counts are 1 and 0, because nothing there was matched.
        SignCardDailyResp matched = service.getSignCardDaily(day("2024-03-04"), Collections.singleton(data.boid));
        SignCardDailyResp notMatched = service.getSignCardDaily(day("2024-03-05"), Collections.singleton(data.boid));
        assertEquals("1/1 1/0", matched.getMustSignCount() + "/" + matched.getActualSignCount() + " "
                + notMatched.getMustSignCount() + "/" + notMatched.getActualSignCount());
        Map<Long, Map<String, Date>> request = new HashMap<>();
        // A second fixture, also matched only on 03-04, gives the check one file that should
        // report true and one that should report false.
        CardMatchTestData other = new CardMatchTestData();
        service.startMatch(day("2024-03-04"), other.employeeId, other.boid);
        // The range 03-01..03-04 contains this file's matched day, so true is expected. The other
        // file's range 03-05..03-31 starts after its only matched day, so false is expected.
        request.put(data.boid, range("2024-03-01", "2024-03-04"));
        request.put(other.boid, range("2024-03-05", "2024-03-31"));
        Map<Long, Boolean> expected = new HashMap<>();
        expected.put(data.boid, true);
        expected.put(other.boid, false);
        assertEquals(expected, service.getStopAttendanceEffectiveCards(request));
    }

    @Test
    public void joinersAndLeaversGetTheDaysMustSignPointsAsAutomaticCardsOnce() {
        // The joiner's entry date is 03-04, inside the task window, and its rule sets the entry
        // mode to "none".
        CardMatchTestData joiner = new CardMatchTestData();
        save("hrpi_empentrel", "employee", joiner.employeeId, "entrydate", day("2024-03-04"));
        autoSignRule(joiner, "entrydateset", "none");
        CardMatchTestData leaver = new CardMatchTestData();
        // The leaver's file and last work date both end on 03-05, and its rule sets the exit mode
        // to "start".
        leaver.endFile("2024-03-05");
        save("hrpi_termination", "employee", leaver.employeeId, "lastworkdate", day("2024-03-05"));
        autoSignRule(leaver, "exitdateset", "start");
        // This file is not ended and its exit mode is "none". It also gets an approved leave bill
        // (billstatus "C") that covers its last work day.
        CardMatchTestData onLeave = new CardMatchTestData();
        save("hrpi_termination", "employee", onLeave.employeeId, "lastworkdate", day("2024-03-05"));
        autoSignRule(onLeave, "exitdateset", "none");
        CardMatchTestData.saveWithRow("wtabm_vaapply", "entryentity", new Object[]{"startdate", day("2024-03-05"),
                "enddate", day("2024-03-05")}, "employee", onLeave.employeeId, "billstatus", "C");

        // The task window 03-04..03-06 covers the joiner's entry day and both last work days.
        Map<String, Object> params = new HashMap<>();
        params.put("startDate", day("2024-03-04"));
        params.put("endDate", day("2024-03-06"));
        new AutoSignApplyTask().execute(RequestContext.get(), params);
        // Running the task a second time must not add cards: the lists below expect each card
        // once.
        new AutoSignApplyTask().execute(RequestContext.get(), params);
        // The UTC column is the local time minus the 8-hour offset: 09:00 becomes 01:00 and 18:00
        // becomes 10:00. accesstag separates the on point from the off point.
        assertEquals(Arrays.asList("03-04 09:00 01:00 on", "03-04 18:00 10:00 off"), autoCards(joiner));
        assertEquals(Collections.singletonList("03-05 18:00 10:00 off"), autoCards(leaver));
        assertEquals(Collections.emptyList(), autoCards(onLeave));
    }

    @Test
    public void importedAndSavedPunchesAreReadBack() {
        CardMatchTestData data = new CardMatchTestData();
        Set<Long> boids = Collections.singleton(data.boid);
        // Only this punch, id 1, carries a file, time zone and offset. The other two each lack one
        // required value.
        SignCardDTO good = punch(1L, data.employeeId, "2024-03-06 08:58");
        good.setAttFileBoId(data.boid);
        good.setAttFileId(data.boid);
        good.setTimeZoneId(data.timeZoneId);
        good.setTimeDiff(8);
        // Rejections are keyed by the DTO id. Id 1 is absent from the map because it was accepted.
        Map<Long, String> rejected = new HashMap<>();
        rejected.put(2L, "attEmployee is not set");
        rejected.put(3L, "signPoint is not set");
        assertEquals(rejected, service.batchImportSignCards(Arrays.asList(good, punch(2L, null, "2024-03-06 09:00"),
                punch(3L, data.employeeId, null))));

        // The window 03-05..03-07 drops the fixture's 03-04 punches. The fixture's 03-05 punches
        // have no UTC value, while the imported one shows 00:58, which is 08:58 minus 8 hours.
        assertEquals(Arrays.asList("03-05 08:50", "03-05 18:10", "03-06 08:58 00:58"),
                points(service.getSignCards(boids, day("2024-03-05"), day("2024-03-07"), true, "signpoint,signpointutc")));
        // Five rows: the fixture's four punches plus the one import.
        assertEquals(5, service.querySignCards(boids, "id").size());
        SignCard saved = new SignCard();
        saved.setEmployeeId(data.employeeId);
        saved.setAttFileBoId(data.boid);
        saved.setTimeZoneId(data.timeZoneId);
        // The local point and the UTC point are set separately, 8 hours apart.
        saved.setSignPoint(LocalDateTime.of(2024, 3, 7, 9, 0));
        saved.setSignPointUtc(LocalDateTime.of(2024, 3, 7, 1, 0));
        CardMatchHelper.batchSaveSignCards(Collections.singletonList(saved));
        // The range from 03-06 to 03-08 holds only the imported and the saved card. The fixture's
        // punches lie on 03-04 and 03-05.
        assertEquals(Arrays.asList("2024-03-06T08:58 2024-03-06T00:58", "2024-03-07T09:00 2024-03-07T01:00"),
                CardMatchHelper.getSignCardsByAttPersons(Collections.singleton(data.employeeId), LocalDateTime.of(2024, 3, 6, 0, 0),
                        LocalDateTime.of(2024, 3, 8, 0, 0)).stream().map(card -> card.getSignPoint() + " " + card.getSignPointUtc())
                        .sorted().collect(Collectors.toList()));
    }

    @Test
    public void invalidatedPunchesDropOutOfTheReadsWithANote() {
        CardMatchTestData data = new CardMatchTestData();
        Set<Long> boids = Collections.singleton(data.boid);
        // The card ids are collected before invalidation, because afterwards none of the reads
        // return these cards.
        Set<Long> ids = service.querySignCards(boids, "id").stream().map(card -> card.getLong("id")).collect(Collectors.toSet());

        service.invalidSignCards(boids);
        // Both read paths must come back empty, with null fields, dates and a false flag passed.
        assertEquals(0, service.querySignCards(boids, null).size() + service.getSignCards(boids, null, null, false, null).size());
        assertEquals(0, CardMatchHelper.getSignCardsByAttPersons(Collections.singleton(data.employeeId),
                LocalDateTime.of(2024, 3, 1, 0, 0), LocalDateTime.of(2024, 3, 31, 0, 0)).size());
        DynamicObject[] notes = new HRBaseServiceHelper("wtpm_signnotehis").query("signcardid,type,remark",
                new QFilter("signcardid", "in", ids).toArray());
        // Exactly one distinct type/remark pair is expected. The remark says, in Chinese, that the
        // attendance file has become invalid and the sign card is voided.
        assertEquals(Collections.singleton("2 考勤档案失效，签卡作废。"), Arrays.stream(notes)
                .map(note -> note.getString("type") + " " + note.getString("remark")).collect(Collectors.toSet()));
        // Every invalidated card id must appear in the notes.
        assertEquals(ids, Arrays.stream(notes).map(note -> note.getLong("signcardid")).collect(Collectors.toSet()));
    }

    @Test
    public void purgeDeletesTheGivenFilesMatchedCardsAndThenTheirLackCards() {
        // Two bare files, each with one row in each of the four card entities, let the test show
        // that only the file that is passed in gets purged.
        long file = DB.genGlobalLongId();
        long other = DB.genGlobalLongId();
        for (long id : new long[]{file, other}) {
            save("wtp_attfilebase", "id", id, "boid", id);
            for (String entity : new String[]{"wtpm_multicard", "wtpm_checkcard", "wtpm_oncecard", "wtpm_lackcard"}) {
                save(entity, "attfile", id, "attfilebo", id);
            }
        }

        service.invalidEffectiveCards(Collections.singleton(file));
        // Each digit is the count of one entity, in the order multicard, checkcard, oncecard,
        // lackcard. "0001" means only the lack card remains for the purged file.
        assertEquals("0001 1111", cards(file) + " " + cards(other));
        service.invalidLackCards(Collections.singleton(file));
        assertEquals("0000 1111", cards(file) + " " + cards(other));
    }

    /**
     * Builds the startdate/enddate map that the range-based service calls read for each file.
     */
    private static Map<String, Date> range(String start, String end) {
        Map<String, Date> range = new HashMap<>();
        range.put("startdate", day(start));
        range.put("enddate", day(end));
        return range;
    }

    @SuppressWarnings("unchecked")
    private static String shift(Map<String, Object> day) {
        // Renders type, offshift and the start-end of each shift segment, for example "manycard
        // false [2024-03-04 09:00:00-2024-03-04 18:00:00]".
        return day.get("type") + " " + day.get("offshift") + " " + ((List<Map<String, String>>) day.get("shift")).stream()
                .map(seq -> seq.get("start") + "-" + seq.get("end")).collect(Collectors.toList());
    }

    /**
     * The sign-on and sign-off points of a day's view with their addresses.
     */
    @SuppressWarnings("unchecked")
    private static String signs(Map<String, Object> day) {
        // Reads only the first sign entry, so it assumes the day has at least one.
        Map<String, String> sign = ((List<Map<String, String>>) day.get("sign")).get(0);
        return "[" + sign.get("signon") + "@" + sign.get("signonaddress") + ", " + sign.get("signoff") + "@"
                + sign.get("signoffaddress") + "]";
    }

    /**
     * Puts the file on a plan whose rule, found by the rule engine, sets the entry or exit card mode.
     */
    private static void autoSignRule(CardMatchTestData data, String setting, String mode) {
        long ruleId = DB.genGlobalLongId();
        // The chain is rule, then plan (ruletype "2") that names the rule, then the file's
        // schedule entry that names the plan. The setting is a field of the nested entry/exit set
        // row, with its mode as the value.
        save("wtp_supplerule", "id", ruleId, "boid", ruleId, "iscurrentversion", false, "bsed", day("2024-01-01"),
                "bsled", day("9999-12-31"), "entextsuppleset", save("wtp_entextsuppleset", setting, mode));
        long planId = DB.genGlobalLongId();
        save("wtp_suppleplan", "id", planId, "boid", planId, "iscurrentversion", false, "ruletype", "2", "rule", ruleId,
                "bsed", day("2024-01-01"), "bsled", day("9999-12-31"));
        save("wtp_adschedule", "attfile", data.boid, "ad", planId, "startdate", day("2024-01-01"), "enddate", day("9999-12-31"));
    }

    private static List<String> autoCards(CardMatchTestData data) {
        // Filtering by the automatic source, the file and the fixture's time zone keeps out the
        // fixture's own punches, whose source is 7001. Each card prints as "MM-dd HH:mm HH:mm
        // tag", and the list is sorted for stable comparison.
        return Arrays.stream(new HRBaseServiceHelper("wtpm_signcard").query("signpoint,signpointutc,accesstag,timezone",
                new QFilter[]{new QFilter("employee", "=", data.employeeId), new QFilter("source", "=", CardMatchConstants.SOURCE_AUTO_ID),
                        new QFilter("attfile", "=", data.boid), new QFilter("timezone", "=", data.timeZoneId)}))
                .map(card -> WTCDateUtils.date2Str(card.getDate("signpoint"), "MM-dd HH:mm ")
                        + WTCDateUtils.date2Str(card.getDate("signpointutc"), "HH:mm ") + card.getString("accesstag"))
                .sorted().collect(Collectors.toList());
    }

    private static SignCardDTO punch(long id, Long employeeId, String time) {
        SignCardDTO punch = new SignCardDTO();
        punch.setId(id);
        punch.setEmployeeId(employeeId);
        // A null time leaves the sign time unset, which is the case the import rejects.
        punch.setSignDateTime(time == null ? null : WTCDateUtils.str2Date(time, "yyyy-MM-dd HH:mm"));
        return punch;
    }

    private static List<String> points(List<DynamicObject> cards) {
        // The UTC part is added only when signpointutc is set, so punches without it print as date
        // and time alone.
        return cards.stream().map(card -> WTCDateUtils.date2Str(card.getDate("signpoint"), "MM-dd HH:mm")
                + (card.getDate("signpointutc") == null ? "" : WTCDateUtils.date2Str(card.getDate("signpointutc"), " HH:mm")))
                .sorted().collect(Collectors.toList());
    }

    private static String cards(long file) {
        // Joins the row count of each entity into one string. This gives one digit per entity only
        // while every count stays below 10.
        return Arrays.stream(new String[]{"wtpm_multicard", "wtpm_checkcard", "wtpm_oncecard", "wtpm_lackcard"})
                .map(entity -> String.valueOf(new HRBaseServiceHelper(entity).query("id", new QFilter("attfile.boid", "=", file)
                        .toArray()).length)).collect(Collectors.joining());
    }
}
