/*
 * Builds supplement-sign data on SupSignTestData fixtures and checks how AdCheckService turns
 * single bills, batch list rows and multi-person batch entries into AdCheckVo items. Across the
 * cases, a point tag moves the shift belong date: tag E gives the day before the sign date and tag
 * F the day after. The last test audits a bill into the quota pool and then cancels another,
 * checking that the same pool row is updated.
 */
package kd.wtc.wtpm.business.signcard;

import static kd.wtc.wtpm.business.signcard.SupSignTestData.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

public class AdCheckServiceTest {

    @Test
    public void singleBillsGiveOneItemPerDatedEntryWithTheBelongDateOfItsTag() {
        SupSignTestData data = new SupSignTestData("Li");
        DynamicObject file = data.attFile;
        HRBaseServiceHelper bills = new HRBaseServiceHelper("wtpm_supsignpc");
        DynamicObject bill = bills.generateEmptyDynamicObject();
        bill.set("attfile", file);
        bill.set("ischange", true);
        // The dated entry with tag E is the one expected to produce an item. The second entry has
        // only tag A and no date, and no item is expected for it.
        DynamicObject night = bill.getDynamicObjectCollection("entryentity").addNew();
        night.set("signdate", day("2024-05-10"));
        night.set("pointtag", "E");
        night.set("suppleworktime", 7200);
        bill.getDynamicObjectCollection("entryentity").addNew().set("pointtag", "A");
        long billId = (Long) ((DynamicObject) bills.saveOne(bill)).getPkValue();

        List<AdCheckVo> vos = AdCheckService.genAdCheckVoListForSingleBill(Arrays.asList(bills.loadSingle(billId)));
        assertEquals(1, vos.size());
        AdCheckVo vo = vos.get(0);
        assertEquals(billId, vo.getId());
        assertEquals(night.getLong("id"), vo.getEntryId().longValue());
        assertEquals(data.boid, vo.getAttFileId().longValue());
        assertEquals("Li", vo.getEmployeeName());
        // A sign date of 05-10 with tag E gives a belong date of 05-09.
        assertEquals(day("2024-05-09"), vo.getShiftBelongDate());
        assertEquals(7200, vo.getSuppleWorkTime());
        assertTrue(vo.isCheckPass());
    }

    @Test
    public void batchRowsAndManyToOneRowsKeepTheirOwnIdsAndFiles() {
        SupSignTestData data = new SupSignTestData("Wang");
        DynamicObject file = data.attFile;
        HRBaseServiceHelper infos = new HRBaseServiceHelper("wtpm_supsigninfo");
        DynamicObject info = infos.generateEmptyDynamicObject();
        info.set("signdate", day("2024-05-10"));
        info.set("pointtag", "F");
        infos.saveOne(info);
        HRBaseServiceHelper rows = new HRBaseServiceHelper("wtpm_supsignlist");
        DynamicObject row = rows.generateEmptyDynamicObject();
        row.set("employee", file.get("employee"));
        row.set("attfile", file);
        row.set("supsigninfo", info);
        long rowId = (Long) ((DynamicObject) rows.saveOne(row)).getPkValue();

        AdCheckVo batchVo = AdCheckService.genAdCheckVoList(Collections.singletonList(rows.loadSingle(rowId))).get(0);
        assertEquals(rowId, batchVo.getId());
        // Batch list rows have no entry, so the item carries only the row id.
        assertNull(batchVo.getEntryId());
        assertEquals(data.boid, batchVo.getAttFileId().longValue());
        // Tag F on 05-10 gives a belong date of 05-11, the day after.
        assertEquals(day("2024-05-11"), batchVo.getShiftBelongDate());

        HRBaseServiceHelper batchBills = new HRBaseServiceHelper("wtpm_supsignbatch");
        DynamicObject batchBill = batchBills.generateEmptyDynamicObject();
        DynamicObject mine = batchBill.getDynamicObjectCollection("entryentitymultipri").addNew();
        mine.set("multipriattfile", file);
        mine.set("prisigndate", day("2024-05-12"));
        mine.set("pripointtag", "E");
        // This entry belongs to another fixture's file. Passing only this file's object to the
        // call below is expected to leave it out.
        batchBill.getDynamicObjectCollection("entryentitymultipri").addNew().set("multipriattfile", new SupSignTestData("Zhao").attFile);
        batchBills.saveOne(batchBill);

        List<AdCheckVo> mulPri = AdCheckService.genAdCheckVoListByMulPriSup(Collections.singletonList(file),
                batchBill.getDynamicObjectCollection("entryentitymultipri"));
        assertEquals(1, mulPri.size());
        assertEquals(mine.getLong("id"), mulPri.get(0).getEntryId().longValue());
        // Tag E on 05-12 gives a belong date of 05-11, consistent with the single-bill case.
        assertEquals(day("2024-05-11"), mulPri.get(0).getShiftBelongDate());
    }

    private static DynamicObject[] pools(long attFileBoId) {
        return new HRBaseServiceHelper("wtpm_supquotapool").loadDynamicObjectArray(new QFilter("attfile", "=", attFileBoId).toArray());
    }

    @Test
    public void quotaPoolHoldsTheApprovedUseOfTheRangeAndGivesCancelledUseBack() {
        SupSignTestData data = new SupSignTestData("Sun");
        // Two May bills have status "C". The "B" bill on 05-21 and the June bill are not expected
        // in the count.
        DynamicObject may3 = data.bill("C", "2024-05-03");
        DynamicObject may20 = data.bill("C", "2024-05-20");
        data.bill("B", "2024-05-21");
        data.bill("C", "2024-06-02");

        AdCheckService.initCalcAdCheckVoQuotaPool(AdCheckService.genAdCheckVoListForSingleBill(Collections.singletonList(may20)),
                "audit", SignCardBillTypeEnum.OTHER_BILL);
        DynamicObject[] pools = pools(data.boid);
        assertEquals(1, pools.length);
        // usedcount 2 counts the May "C" bills of 05-03 and 05-20. The range starts on 05-01.
        assertEquals(2, pools[0].getInt("usedcount"));
        assertEquals(2, pools[0].getInt("limitcount"));
        assertEquals(day("2024-05-01"), pools[0].getDate("timescopebegin"));
        assertEquals(0L, pools[0].getLong("reason"));

        // Cancelling the entry and recomputing with "out_effective" must return that use to the
        // pool.
        may3.getDynamicObjectCollection("entryentity").get(0).set("cancelstatus", true);
        new HRBaseServiceHelper("wtpm_supsignpc").updateDataOne(may3);
        AdCheckService.initCalcAdCheckVoQuotaPool(AdCheckService.genAdCheckVoListForSingleBill(Collections.singletonList(may3)),
                "out_effective", SignCardBillTypeEnum.OTHER_BILL);
        DynamicObject[] recounted = pools(data.boid);
        assertEquals(1, recounted.length);
        // The same pool row is updated rather than a new one being added, and its count drops from
        // 2 to 1.
        assertEquals(pools[0].getLong("id"), recounted[0].getLong("id"));
        assertEquals(1, recounted[0].getInt("usedcount"));
    }
}
