/*
 * Exercises SupSignHelper against stored supplementary-sign batch bills and their list rows.
 * saveBatchBill and saveListRow store a bill in status C and rows pointing at it, each row with
 * its own sign info, and validRowIds reads back the ids of a bill's valid rows through
 * queryBatchBillDetailByBillId. One test checks that the validity argument filters the rows, with
 * null taking all of them, and that a select string picks the returned fields; the other checks
 * that updateSupSignListDataIsValid changes only the rows of the bills it names.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;

public class SupSignHelperTest {

    private static final HRBaseServiceHelper LIST_HELPER = new HRBaseServiceHelper("wtpm_supsignlist");

    /**
     * Returns the primary key of a new batch bill in status C; the casts rely on saveOne returning
     * the saved DynamicObject with a Long key.
     */
    private static long saveBatchBill() {
        DynamicObject bill = new HRBaseServiceHelper("wtpm_supsignbatch").generateEmptyDynamicObject();
        bill.set("billstatus", "C");
        return (Long) ((DynamicObject) new HRBaseServiceHelper("wtpm_supsignbatch").saveOne(bill)).getPkValue();
    }

    /**
     * The sign info is saved before the row refers to it, so the row points at a stored object
     * whose signdate can later be read through supsigninfo.signdate.
     */
    private static long saveListRow(long billId, boolean valid, String signDate) {
        DynamicObject info = new HRBaseServiceHelper("wtpm_supsigninfo").generateEmptyDynamicObject();
        info.set("signdate", WTCDateUtils.str2Date(signDate, "yyyy-MM-dd HH:mm"));
        info.set("pointtag", "A");
        new HRBaseServiceHelper("wtpm_supsigninfo").saveOne(info);
        DynamicObject row = LIST_HELPER.generateEmptyDynamicObject();
        row.set("billid", billId);
        row.set("isvalid", valid);
        row.set("supsigninfo", info);
        return (Long) ((DynamicObject) LIST_HELPER.saveOne(row)).getPkValue();
    }

    /**
     * Boolean.TRUE keeps valid rows only, and the null select string leaves the returned fields to
     * the helper.
     */
    private static Set<Long> validRowIds(long billId) {
        return SupSignHelper.queryBatchBillDetailByBillId(Collections.singleton(billId), Boolean.TRUE, null).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toSet());
    }

    @Test
    public void batchBillDetailsByBillIdFilterOnValidity() {
        long billId = saveBatchBill();
        long validRow = saveListRow(billId, true, "2024-05-03 09:00");
        long invalidRow = saveListRow(billId, false, "2024-05-04 18:00");
        // A valid row of a second bill on the same date shows the query is limited to the given
        // bill ids.
        saveListRow(saveBatchBill(), true, "2024-05-03 09:00");

        assertEquals(Collections.singleton(validRow), validRowIds(billId));
        // With null validity both rows of the bill come back, valid and invalid.
        List<DynamicObject> all = SupSignHelper.queryBatchBillDetailByBillId(Collections.singleton(billId), null, null);
        assertEquals(2, all.size());
        // Boolean.FALSE with a select string returns only the invalid row, and the alias signdate
        // lifts supsigninfo.signdate onto the returned row.
        List<DynamicObject> flat = SupSignHelper.queryBatchBillDetailByBillId(Collections.singleton(billId), Boolean.FALSE,
                "id,supsigninfo.signdate signdate");
        assertEquals(1, flat.size());
        assertEquals(invalidRow, flat.get(0).getLong("id"));
        assertEquals(WTCDateUtils.str2Date("2024-05-04 18:00", "yyyy-MM-dd HH:mm"), flat.get(0).getDate("signdate"));
    }

    @Test
    public void updateSupSignListDataIsValidFlipsTheRowsOfTheGivenBillsOnly() {
        long billId = saveBatchBill();
        long otherBillId = saveBatchBill();
        long first = saveListRow(billId, true, "2024-05-03 09:00");
        long second = saveListRow(billId, true, "2024-05-03 18:00");
        long other = saveListRow(otherBillId, true, "2024-05-03 09:00");

        // Invalidating the rows of billId leaves the row of otherBillId valid.
        SupSignHelper.updateSupSignListDataIsValid("wtpm_supsignlist", Lists.newArrayList(billId), false);
        assertTrue(validRowIds(billId).isEmpty());
        assertEquals(Collections.singleton(other), validRowIds(otherBillId));

        SupSignHelper.updateSupSignListDataIsValid("wtpm_supsignlist", Lists.newArrayList(billId), true);
        assertEquals(2, validRowIds(billId).size());
        assertTrue(validRowIds(billId).contains(first) && validRowIds(billId).contains(second));
        // An empty bill list changes nothing: the rows of billId, made valid just above, stay
        // valid.
        SupSignHelper.updateSupSignListDataIsValid("wtpm_supsignlist", Collections.emptyList(), false);
        assertFalse(validRowIds(billId).isEmpty());
    }
}
