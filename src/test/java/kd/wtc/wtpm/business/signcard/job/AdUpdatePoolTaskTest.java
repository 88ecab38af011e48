/*
 * Drives SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask with audited single bills of the
 * other-bill type. Auditing should turn each bill entry into a valid card whose id is the entry
 * id, and card matching should then record effective points on the employee's multi-card for the
 * shift date. Under the card-based count type, the single-bill rules decide whether the quota pool
 * is written at all. The second case switches the count type on and resets it in a finally block,
 * so other tests keep the bill-based count.
 */
package kd.wtc.wtpm.business.signcard.job;

import static kd.wtc.wtpm.business.signcard.SupSignTestData.day;
import static kd.wtc.wtpm.business.signcard.SupSignTestData.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.business.cardmatch.CardMatchTestData;
import kd.wtc.wtpm.business.signcard.SupSignTestData;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;

public class AdUpdatePoolTaskTest {

    @Test
    public void auditedBillGivesTheMissingPunchAndMatchingMakesItEffective() {
        // Uses the card-match set-up rather than SupSignTestData, because the expected effective
        // points depend on the punches and shift it stores.
        CardMatchTestData data = new CardMatchTestData();
        HRBaseServiceHelper bills = new HRBaseServiceHelper("wtpm_supsignpc");
        DynamicObject bill = bills.generateEmptyDynamicObject();
        bill.set("billstatus", "C");
        bill.set("employee", data.employeeId);
        bill.set("attfile", data.boid);
        bill.set("attfilebasef7", data.boid);
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("signdate", day("2024-03-05"));
        // 18 * 3600 + 120 seconds is a punch at 18:02 local time.
        entry.set("suppleworktime", 18 * 3600 + 120);
        entry.set("timezone", save("inte_timezone", "timedif", 8));
        bills.saveOne(bill);

        SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(new DynamicObject[]{bill}, "audit", SignCardBillTypeEnum.OTHER_BILL, true);
        // Status "1" marks the card made from the entry as valid.
        assertEquals("1", new HRBaseServiceHelper("wtpm_signcard").loadSingle(entry.getLong("id")).getString("status"));
        DynamicObject card = new HRBaseServiceHelper("wtpm_multicard").loadDynamicObject(new QFilter("employee", "=", data.employeeId)
                .and("shiftdate", "=", day("2024-03-05")));
        List<String> effective = card.getDynamicObjectCollection("entryentity").stream()
                .map(row -> WTCDateUtils.date2Str(row.getDate("effectivepoint"), "HH:mm")).collect(Collectors.toList());
        // The multi-card of 03-05 must end with exactly these two effective points, formatted as
        // HH:mm.
        assertEquals(Arrays.asList("08:50", "18:10"), effective);
    }

    @Test
    public void singleBillCountedFromItsCardsIsCheckedByTheSingleBillRules() {
        SupSignTestData.supCountCalType("2");
        try {
            SupSignTestData data = new SupSignTestData("Lu");
            DynamicObject job = new HRBaseServiceHelper("hrpi_empposorgrel").loadDynamicObject(new QFilter("employee", "=", data.employeeId));
            // The job ends on 05-02, so the bill's sign date 05-03 falls on a day without a job.
            SupSignTestData.update(job, "enddate", day("2024-05-02"));
            DynamicObject bill = data.bill("C", "2024-05-03");
            SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(new DynamicObject[]{bill}, "audit", SignCardBillTypeEnum.OTHER_BILL, true);
            // The single-bill rules refuse a day without a job; the batch-bill rules only warn.
            assertEquals(0, new HRBaseServiceHelper("wtpm_supquotapool").count("wtpm_supquotapool",
                    new QFilter("attfile", "=", data.boid).toArray()));
        } finally {
            // Resets the count type even when an assertion fails.
            SupSignTestData.supCountCalType(null);
        }
    }
}
