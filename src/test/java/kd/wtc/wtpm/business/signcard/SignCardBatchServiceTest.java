/*
 * Exercises the batch service that turns supplementary-sign bills and batch list rows into punch
 * cards, and the helpers that work out which attendance files and dates a batch bill covers. Each
 * test stores its own employee set-up through SupSignTestData, calls one static method of
 * SignCardBatchService, and reads the result back from the store. The wtpm_signcard rows are
 * loaded by the id of the entry or row that produced them, so the tests rely on a card taking its
 * source's id. The cases cover time-zone conversion, card-schedule lookup, regenerating cards
 * without duplicating them, scope building from persons and org trees, and filtering by task
 * category.
 */
package kd.wtc.wtpm.business.signcard;

import static kd.wtc.wtpm.business.signcard.SupSignTestData.day;
import static kd.wtc.wtpm.business.signcard.SupSignTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.wtp.enums.supple.SignCardSourceEnum;
import kd.wtc.wtpm.vo.suppleapply.ApplyReqVo;

public class SignCardBatchServiceTest {

    /**
     * Shared helper over the card entity, used to load cards by their source id and to count an
     * employee's cards.
     */
    private static final HRBaseServiceHelper SIGN_CARDS = new HRBaseServiceHelper("wtpm_signcard");

    /**
     * Minute-precision parser used to compare the local and UTC sign points held by a card.
     */
    private static Date time(String text) {
        return WTCDateUtils.str2Date(text, "yyyy-MM-dd HH:mm");
    }

    /**
     * Reduces a scope list to its file boids as a set, so the assertions ignore order and repeated
     * files.
     */
    private static Set<Long> boIds(List<Map<String, Object>> attFileMaps) {
        return attFileMaps.stream().map(map -> (Long) map.get("attFileBoId")).collect(Collectors.toSet());
    }

    @Test
    public void billEntriesBecomePunchCardsWithTheCardOfTheDayAndTheUtcPointOfTheirZone() {
        SupSignTestData data = new SupSignTestData("Qian");
        // A zone with timedif 8: the UTC point should lie 8 hours before the local point.
        DynamicObject zone = save("inte_timezone", "timedif", 8);
        // Two card schedules split the year at 2024-05-10, so an entry on 05-08 should pick C-OLD
        // and one on 05-10 should pick C-NEW.
        save("wtp_cardschedule", "attfile", data.boid, "card", "C-OLD", "startdate", day("2024-01-01"), "enddate", day("2024-05-09"));
        save("wtp_cardschedule", "attfile", data.boid, "card", "C-NEW", "startdate", day("2024-05-10"), "enddate", day("2024-12-31"));
        DynamicObject bill = data.bill("C", "2024-05-08", "2024-05-10");
        // Entries get the zone in memory only; the service reads it from the passed bill, not from
        // the stored one.
        bill.getDynamicObjectCollection("entryentity").forEach(entry -> entry.set("timezone", zone));

        SignCardBatchService.genPunchCardByBillEntity(new DynamicObject[]{bill});
        DynamicObject first = SIGN_CARDS.loadSingle(bill.getDynamicObjectCollection("entryentity").get(0).getLong("id"));
        DynamicObject second = SIGN_CARDS.loadSingle(bill.getDynamicObjectCollection("entryentity").get(1).getLong("id"));
        // The bill entries carry 9 * 3600 seconds, which gives 09:00 local; minus 8 hours this is
        // 01:00 UTC on the same day.
        assertEquals(time("2024-05-08 09:00"), first.getDate("signpoint"));
        assertEquals(time("2024-05-08 01:00"), first.getDate("signpointutc"));
        assertEquals("C-OLD", first.getString("attcard"));
        assertEquals("C-NEW", second.getString("attcard"));
        assertEquals(SignCardSourceEnum.SOURCE_1010_S.getId().longValue(), first.getLong("source"));
        assertEquals("1", first.getString("status"));
        assertEquals(data.boid, first.getLong("attfilebo"));

        // Moving the first entry to 18 * 3600 and regenerating must rewrite that card: the count
        // stays at 2 and its sign point becomes 18:00.
        bill.getDynamicObjectCollection("entryentity").get(0).set("suppleworktime", 18 * 3600);
        SignCardBatchService.genPunchCardByBillEntity(new DynamicObject[]{bill});
        assertEquals(2, SIGN_CARDS.count("wtpm_signcard", new QFilter("attfilebo", "=", data.boid).toArray()));
        assertEquals(time("2024-05-08 18:00"), SIGN_CARDS.loadSingle(first.getLong("id")).getDate("signpoint"));
    }

    @Test
    public void batchRowsBecomePunchCardsWithTheirOwnIdsAndThePresetSourceWhenTheyHaveNone() {
        SupSignTestData data = new SupSignTestData("Zhou");
        DynamicObject org = save("haos_adminorghr", "name", "Sales");
        SupSignTestData.update(data.attFile, "org", org);
        // The info row gives 8 * 3600 seconds on 05-06, that is 08:00, and it sets no time zone.
        DynamicObject info = save("wtpm_supsigninfo", "signdate", day("2024-05-06"), "suppleworktime", 8 * 3600, "pointtag", "A");
        DynamicObject row = save("wtpm_supsignlist", "employee", data.employeeId, "attfile", data.boid, "attfilev", data.boid,
                "card", "C-9", "supsigninfo", info);

        // The card is keyed by the list row's id, and the returned list holds one card per row.
        List<DynamicObject> cards = SignCardBatchService.genPunchCardByListDataList(Collections.singletonList(row));
        assertEquals(1, cards.size());
        DynamicObject card = SIGN_CARDS.loadSingle(row.getLong("id"));
        // With no zone on the row, the expected UTC point equals the local 08:00.
        assertEquals(time("2024-05-06 08:00"), card.getDate("signpointutc"));
        // The org is not on the row; it comes from the attendance file updated above.
        assertEquals(org.getLong("id"), card.getLong("org"));
        assertEquals("C-9", card.getString("attcard"));
        // The row sets no source, so the card must take SOURCE_1010_S.
        assertEquals(SignCardSourceEnum.SOURCE_1010_S.getId().longValue(), card.getLong("source"));
    }

    @Test
    public void batchBillScopeTakesSelectedPersonsAndTheFilesOfSelectedOrgsWithTheirSubOrgs() {
        DynamicObject head = save("haos_adminorghr", "name", "Head");
        // Branch is a child of Head, so selecting Head must reach files in Branch.
        DynamicObject branch = save("haos_adminorghr", "name", "Branch", "parentorg", head);
        SupSignTestData selected = new SupSignTestData("Wu");
        SupSignTestData inBranch = new SupSignTestData("Zheng");
        // Feng sits in Branch but is listed under excperson below, so Feng's file must drop out;
        // Chen's file is under no selected org.
        SupSignTestData excluded = new SupSignTestData("Feng");
        SupSignTestData elsewhere = new SupSignTestData("Chen");
        SupSignTestData.update(inBranch.attFile, "affiliateadminorg", branch);
        SupSignTestData.update(excluded.attFile, "affiliateadminorg", branch);
        SupSignTestData.update(selected.attFile, "affiliateadminorg", head);

        DynamicObject bill = new HRBaseServiceHelper("wtpm_supsignbatch").generateEmptyDynamicObject();
        // Type "0" builds the scope from the person and org entries, each used only when its flag
        // is true.
        bill.set("batchsuptype", "0");
        bill.set("withperson", true);
        bill.set("withorg", true);
        bill.getDynamicObjectCollection("entryentityperson").addNew().set("exteaattfile", selected.attFile);
        DynamicObject orgRow = bill.getDynamicObjectCollection("entryentityorg").addNew();
        orgRow.set("orgtype", "haos_adminorghrf7");
        orgRow.set("orgclass", head);
        orgRow.getDynamicObjectCollection("excperson").addNew().set("fbasedataid", excluded.attFile);
        bill.getDynamicObjectCollection("entryentitysupinfo").addNew().set("signdate", day("2024-05-09"));
        // Sign dates are added out of order, so the range has to come from the minimum and
        // maximum, not from the first and last entries.
        bill.getDynamicObjectCollection("entryentitysupinfo").addNew().set("signdate", day("2024-05-02"));

        List<Map<String, Object>> scope = SignCardBatchService.getCurrentAttFilesBoIds(bill);
        assertEquals(2, scope.size());
        assertEquals(Set.of(selected.boid, inBranch.boid), boIds(scope));
        // Index 1 is the Branch file, so selected persons come before the files found through
        // orgs.
        assertEquals(inBranch.employeeId, scope.get(1).get("attPersonId"));
        Tuple<Date, Date> range = SignCardBatchService.getBatchApplyDateRange(bill);
        assertEquals(day("2024-05-02"), range.item1);
        assertEquals(day("2024-05-09"), range.item2);

        DynamicObject mulPri = new HRBaseServiceHelper("wtpm_supsignbatch").generateEmptyDynamicObject();
        mulPri.set("batchsuptype", "1");
        mulPri.getDynamicObjectCollection("entryentitymultipri").addNew().set("multipriattfile", elsewhere.attFile);
        // The same file appears twice under type "1"; only the multi-pri entries count, and the
        // file is reported once in the set.
        mulPri.getDynamicObjectCollection("entryentitymultipri").addNew().set("multipriattfile", elsewhere.attFile);
        assertEquals(Set.of(elsewhere.boid), boIds(SignCardBatchService.getCurrentAttFilesBoIds(mulPri)));
        // A bill with no sign-date entries yields a range whose start is null rather than an
        // error.
        assertNull(SignCardBatchService.getBatchApplyDateRange(new HRBaseServiceHelper("wtpm_supsignbatch").generateEmptyDynamicObject()).item1);
    }

    @Test
    public void batchBillFilesComeFromItsListRowsOnePerFileVersion() {
        SupSignTestData data = new SupSignTestData("Yang");
        DynamicObject batchBill = save("wtpm_supsignbatch", "billno", "B-1");
        save("wtpm_supsignlist", "billid", batchBill, "attfile", data.boid);
        // Two list rows of the batch bill point to the same file, and only one map should come
        // back for it.
        save("wtpm_supsignlist", "billid", batchBill, "attfile", data.boid);
        ApplyReqVo applyReqVo = new ApplyReqVo();
        applyReqVo.setBillId(batchBill.getLong("id"));
        applyReqVo.setTaskCategory("wtpm_supsign");

        List<Map<String, Object>> attFiles = SignCardBatchService.getBatchBillAttFileIds(applyReqVo);
        assertEquals(1, attFiles.size());
        assertEquals(data.employeeId, attFiles.get(0).get("attPersonId"));
        applyReqVo.setTaskCategory("wtpm_signcard");
        // The same bill read under the wtpm_signcard category yields an empty list.
        assertEquals(Arrays.asList(), SignCardBatchService.getBatchBillAttFileIds(applyReqVo));
    }
}
