/*
 * Tests SupSignCheckServiceHandler, which runs the checks for one kind of bill over AdCheckVo
 * items and marks each item with a pass flag and an error message. items rosters the employee on
 * each date and turns a new bill into items; check runs the single-bill check on one entry,
 * asserts the returned result equals that item's flag, and returns its message. The tests then
 * change the fixture, such as file validity, freezing, archive control, plan, rule, count and
 * deadline limits and exception types, and compare the message each stop produces.
 */
package kd.wtc.wtpm.business.signcard.validator;

import static kd.wtc.wtpm.business.signcard.SupSignTestData.day;
import static kd.wtc.wtpm.business.signcard.SupSignTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtpm.business.signcard.AdCheckService;
import kd.wtc.wtpm.business.signcard.SupSignTestData;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

public class SupSignCheckServiceHandlerTest {

    /**
     * The items of a new bill of the employee, one per sign date, each rostered that day.
     */
    private static List<AdCheckVo> items(SupSignTestData data, String... signDates) {
        // Each date is rostered before the bill is built, so the check finds a schedule for it.
        for (String signDate : signDates) {
            data.roster(signDate);
        }
        return AdCheckService.genAdCheckVoListForSingleBill(Collections.singletonList(data.bill("A", signDates)));
    }

    /**
     * The message of a single-bill check of one new entry on the date, null when it passes.
     */
    private static String check(SupSignTestData data, String signDate) {
        List<AdCheckVo> vos = items(data, signDate);
        boolean passed = new SupSignCheckServiceHandler(vos, SignCardBillTypeEnum.OTHER_BILL).supSignCheck();
        // With a single item the overall result must equal that item's pass flag.
        assertEquals(passed, vos.get(0).isCheckPass());
        return vos.get(0).getErrorMsg();
    }

    @Test
    public void singleAndEditChecksPassAnEntryOfTheRosteredPeriodAndStopTheOthers() {
        SupSignTestData data = new SupSignTestData("Ma");
        // Both dates are rostered but only the May one passes and is marked count-checked; the
        // June one is stopped, and that one failure makes the overall result false.
        List<AdCheckVo> vos = items(data, "2024-05-03", "2024-06-03");
        assertFalse(new SupSignCheckServiceHandler(vos, SignCardBillTypeEnum.OTHER_BILL).supSignCheck());
        assertTrue(vos.get(0).isCheckPass());
        assertTrue(vos.get(0).isCountChecked());
        assertEquals("补签日期2024-06-03未找到考勤期间。", vos.get(1).getErrorMsg());

        List<AdCheckVo> edited = items(data, "2024-05-04");
        assertTrue(new SupSignCheckServiceHandler(edited, SignCardBillTypeEnum.OTHER_BILL).singleBillEditCheck());
        // An empty item list gives false rather than an empty pass.
        assertFalse(new SupSignCheckServiceHandler(Collections.emptyList(), SignCardBillTypeEnum.OTHER_BILL).supSignCheck());
    }

    @Test
    public void batchSignCardAndChangeChecksRunTheirOwnServicesWithTheirOwnTexts() {
        SupSignTestData data = new SupSignTestData("Niu");
        List<AdCheckVo> batch = items(data, "2024-06-03");
        // The batch check stops the same kind of date with its own wording, different from the
        // single-bill text.
        assertFalse(new SupSignCheckServiceHandler(batch, SignCardBillTypeEnum.SUPSIGN_BATCHBILL).supSignBatchCheck());
        assertEquals("人员补签日期2024-06-03未找到考勤期间。", batch.get(0).getErrorMsg());

        // This bill is built straight from data.bill, so 2024-06-04 is never rostered and the
        // sign-card check stops it.
        List<AdCheckVo> signCard = AdCheckService.genAdCheckVoListForSingleBill(Collections.singletonList(data.bill("A", "2024-06-04")));
        assertFalse(new SupSignCheckServiceHandler(signCard, SignCardBillTypeEnum.SIGNCARD_BILL).signCardApplyCheck());
        assertEquals("签卡日期2024-06-04未排班。", signCard.get(0).getErrorMsg());

        // A change bill in status C passes until an archive control over June is saved for the
        // file; the items are rebuilt from a new bill after that save.
        List<AdCheckVo> change = AdCheckService.genAdCheckVoListForSingleBill(Collections.singletonList(data.bill("C", "2024-06-05")));
        assertTrue(new SupSignCheckServiceHandler(change, SignCardBillTypeEnum.OTHER_BILL).changeBillCheck());
        save("wtp_archivecontrol", "attfile", data.boid, "startdate", day("2024-06-01"), "enddate", day("2024-06-30"));
        change = AdCheckService.genAdCheckVoListForSingleBill(Collections.singletonList(data.bill("C", "2024-06-05")));
        assertFalse(new SupSignCheckServiceHandler(change, SignCardBillTypeEnum.OTHER_BILL).changeBillCheck());
        assertEquals("补签日期2024-06-05的考勤数据已封存。", change.get(0).getErrorMsg());
    }

    @Test
    public void archiveControlRefusesEachLockedFileOfAnEntryTheyShare() {
        // Both files are locked for July and share one entry dated 2024-07-02; genAdCheckVoList
        // makes one item per file and each is refused.
        List<DynamicObject> files = Arrays.asList(new SupSignTestData("Qin").attFile, new SupSignTestData("Wei").attFile);
        for (DynamicObject file : files) {
            save("wtp_archivecontrol", "attfile", file.getLong("boid"), "startdate", day("2024-07-01"), "enddate", day("2024-07-31"));
        }
        DynamicObject entry = save("wtpm_supsigninfo", "signdate", day("2024-07-02"));
        List<AdCheckVo> vos = AdCheckService.genAdCheckVoList(files, Collections.singletonList(entry));
        assertFalse(new SupSignCheckServiceHandler(vos, SignCardBillTypeEnum.SUPSIGN_BATCHBILL).changeBillCheck());
        assertFalse(vos.get(0).isCheckPass());
        assertFalse(vos.get(1).isCheckPass());
    }

    @Test
    public void attendanceFileRulesStopDatesOutsideTheFileAStoppedFileAndFrozenDates() {
        SupSignTestData data = new SupSignTestData("Gu");
        // The expected message shows the fixture's file valid through 2024 only, so a 2025 date is
        // out of range.
        assertEquals("补签日期2025-01-02不在考勤档案的有效期（2024-01-01至2024-12-31）内。", check(data, "2025-01-02"));
        // Freezing 1 to 10 May stops the 6th while the 11th passes; attendstatus 2 on the file's
        // tag then stops the 12th.
        DynamicObject frozen = save("wtp_attfilewtteinfo", "frozenstartdate", day("2024-05-01"), "frozenenddate", day("2024-05-10"));
        SupSignTestData.update(data.attFile, "wtteinfo", frozen);
        assertEquals("补签日期2024-05-06处于考勤冻结期间。", check(data, "2024-05-06"));
        assertNull(check(data, "2024-05-11"));
        SupSignTestData.update(data.attFile.getDynamicObject("atttag"), "attendstatus", "2");
        assertEquals("补签日期2024-05-12考勤档案已停止考勤。", check(data, "2024-05-12"));
    }

    @Test
    public void planAndRuleRulesStopFilesWithoutAPlanOrARuleOnTheDate() {
        SupSignTestData data = new SupSignTestData("Xie");
        // Ending the rule (bsled) on 15 May leaves the 20th without a rule; ending the plan
        // schedule on the 24th then leaves the 27th without a plan.
        SupSignTestData.update(data.rule, "bsled", day("2024-05-15"));
        assertEquals("补签日期2024-05-20未找到适用的补签规则。", check(data, "2024-05-20"));
        SupSignTestData.update(data.planSchedule, "enddate", day("2024-05-24"));
        assertEquals("补签日期2024-05-27考勤档案未分配补签方案。", check(data, "2024-05-27"));
    }

    @Test
    public void limitRulesStopUseBeyondTheCountOfTheMonthAndApplicationsAfterTheDeadline() {
        SupSignTestData data = new SupSignTestData("Ye");
        // After one change bill in May the 8th still passes; a second reaches the limit of 2, so
        // the 10th is stopped.
        data.bill("C", "2024-05-07");
        assertNull(check(data, "2024-05-08"));
        data.bill("C", "2024-05-09");
        assertEquals("补签日期2024-05-10所在周期的补签次数已超过上限2次。", check(data, "2024-05-10"));
        // limitdays 10 sets the deadline for the 11th at 11 + 10 = 2024-05-21 23:59:59, which has
        // already passed.
        SupSignTestData.update(data.timeSet, "limitdays", 10);
        assertEquals("补签日期2024-05-11已过补签申请截止时间2024-05-21 23:59:59。", check(data, "2024-05-11"));
    }

    @Test
    public void exceptionOnlyRuleAllowsDaysWithAnExceptionOfItsTypes() {
        SupSignTestData data = new SupSignTestData("Lu");
        // The rule now allows only days with an exception of its listed type: a Late record on the
        // 14th lets that date pass, and the 15th, with none, is stopped naming Late.
        DynamicObject late = save("wtbd_exattribute", "name", "Late");
        DynamicObject rule = new HRBaseServiceHelper("wtp_supplerule").loadSingle(data.rule.getLong("id"));
        rule.set("onlyexsupple", true);
        rule.getDynamicObjectCollection("extypeentry").addNew().set("exattribute", late);
        new HRBaseServiceHelper("wtp_supplerule").updateDataOne(rule);
        save("wtte_exrecord", "employee", data.employeeId, "attfileid", data.boid, "recorddate", day("2024-05-14"),
                "exattributeid", late.getLong("id"));
        assertNull(check(data, "2024-05-14"));
        assertEquals("补签日期2024-05-15没有允许补签的异常（Late）。", check(data, "2024-05-15"));
    }
}
