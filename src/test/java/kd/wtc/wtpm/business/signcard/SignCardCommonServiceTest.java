/*
 * Unit checks for the static helpers of SignCardCommonService: the shift-belong date of an entry,
 * the must-input flag of the access-tag fields, picking the version record that covers a date, and
 * assigning primary keys. Most cases run on unsaved objects built in memory. One case saves the
 * bill system parameter row with id 1 and resets it in a finally block, so later tests see the
 * parameter without the access-tag flag.
 */
package kd.wtc.wtpm.business.signcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class SignCardCommonServiceTest {

    private static Date day(String text) {
        return WTCDateUtils.str2Date(text, "yyyy-MM-dd");
    }

    @Test
    public void shiftBelongDateMovesWithThePointTag() {
        DynamicObject bill = new HRBaseServiceHelper("wtpm_supsignpc").generateEmptyDynamicObject();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        for (String tag : new String[]{"E", "F", "A"}) {
            DynamicObject entry = entries.addNew();
            entry.set("signdate", day("2024-05-15"));
            entry.set("pointtag", tag);
        }
        // The int argument picks the entry by index, so 0, 1 and 2 map to the tags E, F and A in
        // the order they were added.
        assertEquals(day("2024-05-14"), SignCardCommonService.getShiftBelongDate(bill, 0));
        assertEquals(day("2024-05-16"), SignCardCommonService.getShiftBelongDate(bill, 1));
        assertEquals(day("2024-05-15"), SignCardCommonService.getShiftBelongDate(bill, 2));
        // A null bill returns null instead of throwing.
        assertNull(SignCardCommonService.getShiftBelongDate(null, "E"));
    }

    @Test
    public void accessTagsOfTheBillFormsAreMustInputAsTheBillParametersSay() {
        FormShowParameter shown = new FormShowParameter();
        shown.setFormId("wtpm_supsignbatch");
        FormView batch = new FormView("wtpm_supsignbatch", shown, null);
        SignCardCommonService.setAccessTagMustInput(batch);
        // With no parameter row saved, the field stays optional.
        assertFalse(batch.<ComboEdit>getControl("accesstag").isMustInput());

        SupSignTestData.save("wtp_billsystemparam", "id", 1L, "accesstag", true);
        try {
            SignCardCommonService.setAccessTagMustInput(batch);
            assertTrue(batch.<ComboEdit>getControl("accesstag").isMustInput());
            assertTrue(batch.<ComboEdit>getControl("priaccesstag").isMustInput());
        } finally {
            // Re-saving id 1 with no flag resets the parameter for the other tests.
            SupSignTestData.save("wtp_billsystemparam", "id", 1L);
        }
    }

    @Test
    public void dyDateTakesTheRecordCoveringTheDateWithBothEndsIncluded() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_suppleplan");
        DynamicObject may = helper.generateEmptyDynamicObject();
        may.set("bsed", day("2024-05-01"));
        may.set("bsled", day("2024-05-31"));
        may.set("startdate", day("2024-01-01"));
        may.set("enddate", day("2024-12-31"));
        DynamicObject june = helper.generateEmptyDynamicObject();
        june.set("bsed", day("2024-06-01"));
        june.set("bsled", day("2024-06-30"));
        List<DynamicObject> versions = Arrays.asList(may, june);
        // With true the bsed to bsled range is used and both ends count: 05-31 still matches May,
        // and 06-01 matches June.
        assertSame(may, SignCardCommonService.getDyDate(versions, day("2024-05-31"), true));
        assertSame(june, SignCardCommonService.getDyDate(versions, day("2024-06-01"), true));
        // A date that no record covers gives null.
        assertNull(SignCardCommonService.getDyDate(versions, day("2024-07-01"), true));
        // With false the startdate to enddate range is used: 12-31 lies far past May's bsled but
        // inside its 2024 dates.
        assertSame(may, SignCardCommonService.getDyDate(Arrays.asList(may), day("2024-12-31"), false));
    }

    @Test
    public void setPkIdGivesNewIdsToNewRowsOnly() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtpm_signcard");
        DynamicObject known = helper.generateEmptyDynamicObject();
        known.set("id", 42L);
        DynamicObject first = helper.generateEmptyDynamicObject();
        DynamicObject second = helper.generateEmptyDynamicObject();
        // Only rows whose id is 0 get a new id: 42 is kept, and the two new rows get distinct
        // nonzero ids.
        SignCardCommonService.setPkId(Arrays.asList(first, known, second));
        assertEquals(42L, known.getLong("id"));
        assertNotEquals(0L, first.getLong("id"));
        assertNotEquals(0L, second.getLong("id"));
        assertNotEquals(first.getLong("id"), second.getLong("id"));
    }
}
