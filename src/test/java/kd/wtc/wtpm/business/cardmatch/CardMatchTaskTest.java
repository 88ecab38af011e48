/*
 * Runs card matching end to end against stored data and checks the multi-card records it writes.
 * Each test builds its own person, file, shift and punches with CardMatchTestData. It then starts
 * matching through one entry point (scheduled task, service call, SDK task, task form dispatch,
 * sharded sub-task or the trial helper) and reads the results back with points. points turns each
 * card record into its shift day and a list of required=effective times. The expected values show
 * the default data: a 09:00–18:00 shift with punches of 08:55 and 18:05 on 03-04 and 08:50 and
 * 18:10 on 03-05.
 */
package kd.wtc.wtpm.business.cardmatch;

import static kd.wtc.wtpm.business.signcard.SupSignTestData.day;
import static kd.wtc.wtpm.business.signcard.SupSignTestData.save;
import static kd.wtc.wtpm.business.signcard.SupSignTestData.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.formtask.WTCTaskForm;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.common.WTCSource;
import kd.wtc.wtbs.business.task.dispatch.WTCTaskDispatchRequest;
import kd.wtc.wtbs.business.web.evaluation.EvaluationServiceHelper;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.sign.SignCardDTO;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class CardMatchTaskTest {

    @Test
    public void scheduledTaskMatchesTheDaysPunchesToTheShiftsPointsOfAFileThatHasEnded() {
        CardMatchTestData data = new CardMatchTestData();
        // The file ends on 03-31, which still leaves 03-04 and 03-05 inside its life, so both days
        // are matched.
        data.endFile("2024-03-31");
        Map<String, Object> params = new HashMap<>();
        // This task takes Date objects, while the SDK task below takes yyyy-MM-dd strings.
        params.put("startDate", day("2024-03-04"));
        params.put("endDate", day("2024-03-05"));
        new CardMatchTask().execute(RequestContext.get(), params);

        Map<String, List<String>> expected = new HashMap<>();
        expected.put("03-04", Arrays.asList("09:00=08:55", "18:00=18:05"));
        expected.put("03-05", Arrays.asList("09:00=08:50", "18:00=18:10"));
        // Only the two requested days appear, and each day gets one start point and one end point
        // from the single work period.
        assertEquals(expected, points(data));
    }

    @Test
    public void aShiftOfTwoWorkPeriodsHasThePunchesOfBothMatched() {
        CardMatchTestData data = new CardMatchTestData();
        HRBaseServiceHelper rules = new HRBaseServiceHelper("wtbd_takecardrule");
        DynamicObject rule = rules.loadSingle(data.ruleId);
        DynamicObjectCollection scopes = rule.getDynamicObjectCollection("wtbd_tcardruleentry");
        // The 12:05 punch lies 5 minutes after the first period's new 12:00 end, so it has to fall
        // inside this end window.
        scopes.get(0).set("eafterscope", 30);
        // A second rule row, timeseq 2, covers the afternoon period. It takes the earliest punch
        // around that period's start and the latest around its end.
        CardMatchTestData.setAll(scopes.addNew(), "timeseq", 2, "sbeforescope", 30, "safterscope", 30, "stakecardrule", "earliest",
                "ebeforescope", 120, "eafterscope", 120, "etakecardrule", "latest");
        rules.saveOne(rule);
        HRBaseServiceHelper shifts = new HRBaseServiceHelper("wtbd_shift");
        DynamicObject shift = shifts.loadSingle(data.shiftId);
        DynamicObjectCollection periods = shift.getDynamicObjectCollection("shiftentry");
        // Shift times are seconds from midnight: 8*3600 = 28800 is 08:00 and 12*3600 = 43200 is
        // 12:00, as the expected points confirm.
        periods.get(0).set("shiftstartdate", 8 * 3600);
        periods.get(0).set("shiftenddate", 12 * 3600);
        // Adds a second work period on the same day, 13:00 to 17:00 (46800 to 61200 seconds).
        CardMatchTestData.setAll(periods.addNew(), "isworktimestart", true, "isworktimeend", true, "refstartday", "0",
                "shiftstartdate", 13 * 3600, "refendday", "0", "shiftenddate", 17 * 3600);
        shifts.saveOne(shift);
        // There is one punch near each of the four points. Each is 5 minutes off, so it lands only
        // in the window of its own point.
        for (String point : new String[]{"07:55", "12:05", "12:55", "17:05"}) {
            save("wtpm_signcard", "employee", data.employeeId, "attfile", data.boid, "attfilebo", data.boid, "timezone", data.timeZoneId,
                    "source", 7001L, "status", "1", "signpoint", WTCDateUtils.str2Date("2024-03-06 " + point, "yyyy-MM-dd HH:mm"));
        }
        // This overload matches a single day for a single person and file.
        new SignCardService().startMatch(day("2024-03-06"), data.employeeId, data.boid);
        // All four points go into one card for 03-06, in period order: morning start and end, then
        // afternoon start and end.
        assertEquals(Collections.singletonMap("03-06", Arrays.asList("08:00=07:55", "12:00=12:05", "13:00=12:55", "17:00=17:05")),
                points(data));
    }

    @Test
    public void aShardThatFailsIsMarkedFailedUnderItsTask() {
        CardMatchTestData data = new CardMatchTestData();
        WTCTaskRequestStd request = new WTCTaskRequestStd();
        // A fresh global id gives a task that no earlier test shares.
        request.setTaskId(DB.genGlobalLongId());
        request.setCategory("wtpm_match");
        request.setSource(WTCSource.MANUAL.code);
        // A request without dates: its shard cannot read the range to match.
        request.setDetail(List.of(Map.of("attPersonId", data.employeeId, "attFileId", data.boid, "attFileBoId", data.boid)));
        // Splits the request into sub-tasks and saves them. The request holds a single file, so
        // the first sub-task is the one read below.
        List<WTCTaskDispatchRequest> subTasks = WTCDistributeTaskHelper.shardingSaveAndSlimReqStd(request);
        ScheduleServiceHelper.dispatch(WTCDistributeTaskHelper.getMainTaskExecutorJobInfo(request, subTasks));
        DynamicObject subTask = new HRBaseServiceHelper("wtbs_subtask").loadSingle(subTasks.get(0).getSubTaskId());
        // The shard that cannot read its range ends with status "error" and records its one file
        // as not run.
        assertEquals("error", subTask.getString("status"));
        assertEquals(1, subTask.getInt("notrunattfile"));
    }

    @Test
    public void aRerunKeepsTheCardsOfFrozenAndOfArchiveLockedDays() {
        CardMatchTestData frozen = new CardMatchTestData();
        CardMatchTestData locked = new CardMatchTestData();
        Map<String, Object> params = new HashMap<>();
        params.put("startDate", day("2024-03-04"));
        params.put("endDate", day("2024-03-05"));
        // The first run creates cards for both people on 03-04 and 03-05.
        new CardMatchTask().execute(RequestContext.get(), params);
        // Freezes 03-01 to 03-04 for the first file only.
        DynamicObject wtteInfo = new HRBaseServiceHelper("wtp_attfilebase").loadSingle(frozen.boid).getDynamicObject("wtteinfo");
        update(wtteInfo, "frozenstartdate", day("2024-03-01"));
        update(wtteInfo, "frozenenddate", day("2024-03-04"));
        // Adds an archive-lock row covering only 03-04 for the second file.
        save("wtp_archivecontrol", "attfile", locked.boid, "startdate", day("2024-03-04"), "enddate", day("2024-03-04"));

        // The rerun covers the same range. Both files must still hold a card for 03-04 even though
        // that day is now frozen or locked, and 03-05 lies outside both blocks.
        new CardMatchTask().execute(RequestContext.get(), params);
        assertEquals(Set.of("03-04", "03-05"), points(frozen).keySet());
        assertEquals(Set.of("03-04", "03-05"), points(locked).keySet());
    }

    @Test
    public void sdkOrderedTaskMatchesTheGivenFilesAndRefusesIdsItCannotRead() {
        CardMatchTestData data = new CardMatchTestData();
        Map<String, Object> params = new HashMap<>();
        params.put("startDate", "2024-03-04");
        params.put("endDate", "2024-03-04");
        // File boids are given as one comma-separated string.
        params.put("attFileBoIds", String.valueOf(data.boid));
        new CardMatchTaskSDKGenerator().execute(RequestContext.get(), params);
        assertEquals(Collections.singletonMap("03-04", Arrays.asList("09:00=08:55", "18:00=18:05")), points(data));

        // Appending ", 1" adds an id the task cannot read, and the whole call throws instead of
        // matching only the valid id.
        params.put("attFileBoIds", data.boid + ", 1");
        assertThrows(KDException.class, () -> new CardMatchTaskSDKGenerator().execute(RequestContext.get(), params));
    }

    @Test
    public void afterMatchPluginHandsBackTheCardsToSave() {
        CardMatchTestData data = new CardMatchTestData();
        // This field is static, so the value stays set for any later test in the same JVM.
        CheckingAfterCardMatchPlugin.employeeId = data.employeeId;
        new SignCardService().startMatch(day("2024-03-05"), data.employeeId, data.boid);
        DynamicObject card = new HRBaseServiceHelper("wtpm_multicard").loadDynamicObject(new QFilter("employee", "=", data.employeeId));
        // Both entries carry "checked" in presetbiz1, which shows that the cards handed back by
        // the plugin are the ones that were saved.
        assertEquals(Arrays.asList("checked", "checked"), card.getDynamicObjectCollection("entryentity").stream()
                .map(entry -> entry.getString("presetbiz1")).collect(Collectors.toList()));
        // The plugin's marking leaves the matched points themselves unchanged.
        assertEquals(Collections.singletonMap("03-05", Arrays.asList("09:00=08:50", "18:00=18:10")), points(data));
    }

    @Test
    public void eachDayIsMatchedUnderTheFileVersionInForceThatDay() {
        CardMatchTestData data = new CardMatchTestData();
        DynamicObject first = new HRBaseServiceHelper("wtp_attfilebase").loadSingle(data.boid);
        // Ends the first version on 03-04, then saves a second version of the same boid from 03-05
        // to 9999-12-31, copying org, tag, time info and position relation from the first.
        update(first, "bsled", day("2024-03-04"));
        long secondId = save("wtp_attfilebase", "boid", data.boid, "employee", data.employeeId, "org", first.get("org"),
                "usablestatus", "0", "atttag", first.get("atttag"), "wtteinfo", first.get("wtteinfo"), "empposorgrel",
                first.get("empposorgrel"), "bsed", day("2024-03-05"), "bsled", day("9999-12-31"), "enddate", day("9999-12-31")).getLong("id");
        // Both version ids are passed for 03-05, but only the second version is in force that day.
        new SignCardService().startMatch(day("2024-03-05"), day("2024-03-05"), List.of(data.employeeId), List.of(data.boid, secondId), 1);
        DynamicObject[] cards = new HRBaseServiceHelper("wtpm_multicard").loadDynamicObjectArray(
                new QFilter("employee", "=", data.employeeId).toArray());
        // Expecting List.of(secondId) also proves that no card was written under the first
        // version's id.
        assertEquals(List.of(secondId), Arrays.stream(cards).map(card -> card.getLong("attfile")).collect(Collectors.toList()));
    }

    @Test
    public void manualTaskFormSavesTheTaskOfTheVisibleFilesAndItsSubTasksMatchThem() {
        CardMatchTestData data = new CardMatchTestData();
        // Builds the custom params for a task over 03-04 to 03-05 limited to this file boid. The
        // params carry a version value that the saved match result must echo.
        Map<String, Object> params = CardMatchHelper.getTaskCustomParams(0L, day("2024-03-04"), day("2024-03-05"), null, "by hand",
                Set.of(data.boid), null);
        WTCTaskForm taskForm = new MatchTaskDisPatchServiceImpl().genTaskForm(new WTCTaskForm(params));
        // A null errMsg means the form was built and the task saved.
        assertNull(taskForm.getErrMsg());
        long taskId = taskForm.getTaskRequest().getTaskId();
        assertEquals(params.get("version"), new HRBaseServiceHelper("wtpm_matchresult").loadSingle(taskId).getString("version"));

        ScheduleServiceHelper.dispatch(WTCDistributeTaskHelper.getMainTaskExecutorJobInfo((WTCTaskRequestStd) taskForm.getTaskRequest(),
                taskForm.getSubTaskDispatchRequestList()));
        // Two card days show that the dispatched sub-tasks matched both days of the range.
        assertEquals(2, points(data).size());
        // The task's record yields exactly this file boid as the set to rerun.
        assertEquals(Set.of(data.boid), CardMatchHelper.getReRunFileBoIds(taskId, null));

        // -1 names no attendance file, so building the form fails with a message containing
        // "notAttFiles".
        params.put("attFileBoIds", Set.of(-1L));
        assertTrue(new MatchTaskDisPatchServiceImpl().genTaskForm(new WTCTaskForm(params)).getErrMsg().contains("notAttFiles"));
    }

    @Test
    public void trialTakesTheEarliestAndLatestCardsInTheWindows() {
        CardMatchTestData data = new CardMatchTestData();
        // Takes the shift in force for the file on 03-04 from the evaluation service, then calls
        // getEffectiveCard on it directly, without any stored punches.
        Shift shift = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(Collections.singletonList(data.boid), day("2024-03-04"),
                day("2024-03-04")).getCurrShiftHis(data.boid, day("2024-03-04")).get();
        // There are four punches: 08:40 and 08:55 before the 09:00 start, 12:00 around midday, and
        // 18:30 after the 18:00 end.
        List<SignCardDTO> cards = Stream.of("08:40", "08:55", "12:00", "18:30").map(time -> {
            SignCardDTO card = new SignCardDTO();
            card.setSignDateTimeUtc(WTCDateUtils.str2Date("2024-03-04 " + time, "yyyy-MM-dd HH:mm"));
            return card;
        }).collect(Collectors.toList());

        List<String> points = CardMatchServiceImpl.getEffectiveCard(cards, shift, shift.getTakeCardRule(), LocalDate.of(2024, 3, 4))
                .stream().map(entry -> WTCDateUtils.date2Str(entry.getEffectivePoint(), "HH:mm")).collect(Collectors.toList());
        // 08:40 wins over 08:55 as the earliest punch in the start window, and 18:30 is kept as
        // the latest in the end window. 12:00 does not appear in the result.
        assertEquals(Arrays.asList("08:40", "18:30"), points);
    }

    /**
     * Reads every multi-card record of the person and keys each one by its shift day in MM-dd.
     * Collectors.toMap throws IllegalStateException if two records share a day, so duplicate cards
     * fail the test. Each value lists mustpoint=effectivepoint in HH:mm, in entry order.
     */
    private static Map<String, List<String>> points(CardMatchTestData data) {
        DynamicObject[] cards = new HRBaseServiceHelper("wtpm_multicard").loadDynamicObjectArray(
                new QFilter("employee", "=", data.employeeId).toArray());
        Map<String, List<String>> points = Arrays.stream(cards).collect(Collectors.toMap(
                card -> WTCDateUtils.date2Str(card.getDate("shiftdate"), "MM-dd"),
                card -> card.getDynamicObjectCollection("entryentity").stream()
                        .map(entry -> WTCDateUtils.date2Str(entry.getDate("mustpoint"), "HH:mm") + "="
                                + WTCDateUtils.date2Str(entry.getDate("effectivepoint"), "HH:mm"))
                        .collect(Collectors.toList())));
        return points;
    }
}
