/*
 * Covers SupSignChangeService, which lets an approved supplementary-sign bill be changed through a
 * linked change bill. The tests go through opening the change form on desktop and mobile, the list
 * of a bill's change history, the single-selection check before the change operation, seeding a
 * change bill from its parent, releasing the current user's change lock, and applying a full
 * cancellation. The service is taken from getInstance and shared by all cases. Bills come from the
 * local helper, which stores every bill as its own original, so the parent chains built here have
 * a known root. The cancellation case turns on the card-based count type and resets it in a
 * finally block.
 */
package kd.wtc.wtpm.business.signcard;

import static kd.wtc.wtpm.business.signcard.SupSignTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SupSignChangeServiceTest {

    private static final SupSignChangeService SERVICE = SupSignChangeService.getInstance();
    /**
     * Helper over the single bill entity, used to re-save bills after linking them and to count
     * them through a shown list's filter.
     */
    private static final HRBaseServiceHelper BILLS = new HRBaseServiceHelper("wtpm_supsignpc");

    /**
     * A fresh list view per use, so the shown forms, tips and errors of one call cannot leak into
     * the next.
     */
    private static ListView listView() {
        return new ListView("wtpm_supsignpc", "wtpm_supsignpc", new FormShowParameter());
    }

    /**
     * Takes extra property/name pairs in order, stamps originalid with the bill's own id, and
     * reloads the bill so that it reflects the stored state.
     */
    private static DynamicObject bill(SupSignTestData data, String status, String... properties) {
        DynamicObject bill = data.bill(status, "2024-05-03");
        for (int i = 0; i < properties.length; i += 2) {
            bill.set(properties[i], properties[i + 1]);
        }
        bill.set("originalid", bill.getLong("id"));
        BILLS.updateDataOne(bill);
        return BILLS.loadSingle(bill.getLong("id"));
    }

    @Test
    public void approvedBillOpensItsChangeFormSeededWithTheBillAndOtherBillsAreRefused() {
        SupSignTestData data = new SupSignTestData("Bai");
        // Only a bill with status C may be changed; applytyperadio "1" is set so that the seeded
        // data has a known type.
        DynamicObject approved = bill(data, "C", "applytyperadio", "1");
        ListView view = listView();
        SERVICE.openNewChange(approved.getLong("id"), view, null);
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("wtpm_supsignpcchange", shown.getFormId());
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // The new form gets the parent bill's data under SUP_CHANGE_DATA, including the employee
        // and the parent id.
        Map<String, Object> seed = shown.getCustomParam("SUP_CHANGE_DATA");
        assertEquals(data.employeeId, seed.get("employee"));
        assertEquals(approved.getLong("id"), seed.get("parent"));

        SERVICE.openNewChange(bill(data, "B").getLong("id"), view, null);
        // Still one shown form: the B bill is refused with a tip instead of opening a second form.
        assertEquals(1, view.getShownForms().size());
        assertEquals("只允许变更审批通过的单据。", view.getTips().get(0));
    }

    @Test
    public void changeHistoryListsTheBillWithAllItsParents() {
        SupSignTestData data = new SupSignTestData("Kong");
        DynamicObject original = bill(data, "C");
        DynamicObject firstChange = bill(data, "C", "ischange", "1");
        // original ← firstChange ← secondChange forms a three-bill chain through parent.
        firstChange.set("parent", original.getLong("id"));
        BILLS.updateDataOne(firstChange);
        DynamicObject secondChange = bill(data, "C", "ischange", "1");
        secondChange.set("parent", firstChange.getLong("id"));
        BILLS.updateDataOne(secondChange);
        ListView view = listView();
        view.setCurrentSelectedRowInfo(new ListSelectedRow(secondChange.getLong("id")));

        SERVICE.launchList(view);
        ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
        // Selecting the newest change must yield a filter matching all three bills of the chain,
        // reached by following parent links.
        assertEquals(3, BILLS.count("wtpm_supsignpc", shown.getListFilterParameter().getFilter().toArray()));
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
    }

    @Test
    public void changeOperationNeedsExactlyOneApprovedBill() {
        SupSignTestData data = new SupSignTestData("Cui");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(bill(data, "C").getLong("id")));
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(rows);
        // One approved row passes, so the operation is not cancelled.
        SERVICE.beforeDoOperationOfChange(args, listView());
        assertFalse(args.isCancel());

        rows.add(new ListSelectedRow(bill(data, "C").getLong("id")));
        // The same args now hold two rows, and any selection other than exactly one cancels the
        // operation.
        SERVICE.beforeDoOperationOfChange(args, listView());
        assertTrue(args.isCancel());
    }

    @Test
    public void changeBillCopiesItsParentButNotItsIdentityAndStartsANewLink() {
        SupSignTestData data = new SupSignTestData("Pan");
        DynamicObject parent = bill(data, "C", "billno", "SB-1", "description", "forgot");
        FormDataModel model = new FormDataModel(BILLS.generateEmptyDynamicObject());
        // The change bill is filled from the parent with the given id into the model of the change
        // form.
        DynamicObject change = SERVICE.copyFieldByParent(parent.getLong("id"), model, "wtpm_supsignpcchange");
        assertEquals("forgot", change.getString("description"));
        // The bill number is not copied; the change bill starts without one.
        assertNull(change.get("billno"));
        assertTrue(change.getBoolean("ischange"));
        assertEquals(parent.getLong("id"), change.getLong("parent"));
        // originalid copies the parent's originalid, which the helper set to the parent's own id.
        assertEquals(parent.getLong("id"), change.getLong("originalid"));
        assertEquals("1", change.getString("applytyperadio"));
    }

    @Test
    public void mobileChangeOpensForApprovedBillsWithItsTitlesAndRefusesDiscardedOnes() {
        SupSignTestData data = new SupSignTestData("Tao");
        // The file's textname feeds the titles checked below.
        SupSignTestData.update(data.attFile, "textname", "Tao 0001");
        DynamicObject approved = bill(data, "C");
        FormView view = new FormView("wtpm_supsignpc", new FormShowParameter(), new FormDataModel(approved));
        // Approved bills open the mobile change form.
        SERVICE.openMobileChangeView(view, true);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("wtpm_supsignselfch_m", shown.getFormId());

        FormView change = new FormView(shown.getFormId(), shown, new FormDataModel(approved));
        // The title is built from the file's textname followed by a fixed suffix.
        SERVICE.setChangeTitleInfo(change);
        assertEquals("Tao 0001的补签变更单", change.<Label>getControl("billtitle").getText());
        assertEquals("实际没有补签，无需维护补签信息，原补签单做失效处理", change.<Label>getControl("optypechangetips").getText());
        FormShowParameter detailShown = new FormShowParameter();
        // changeToDetail returns the form id of the detail view, which has its own header label.
        detailShown.setFormId(SERVICE.changeToDetail(change));
        FormView detail = new FormView(detailShown.getFormId(), detailShown, new FormDataModel(approved));
        SERVICE.setChangeDetailTitleInfo(detail);
        assertEquals("Tao 0001的补签变更单", detail.<Label>getControl("billheader").getText());

        FormView discarded = new FormView("wtpm_supsignpc", new FormShowParameter(), new FormDataModel(bill(data, "F")));
        // Status F is refused: nothing opens and a single error is shown.
        SERVICE.openMobileChangeView(discarded, false);
        assertTrue(discarded.getShownForms().isEmpty());
        assertEquals(1, discarded.getErrors().size());
    }

    @Test
    public void onlyTheCurrentUsersChangeLockIsReleased() {
        long userId = RequestContext.get().getCurrUserId();
        // Lock 901 is held by the current user and lock 902 by another user, both under the
        // desktop change entity.
        save("bos_datalock", "objectid", "901", "operationkey", "modify", "entitykey", "wtpm_supsignpcchange", "user", userId);
        save("bos_datalock", "objectid", "902", "operationkey", "modify", "entitykey", "wtpm_supsignpcchange", "user", userId + 1);
        // Passed the mobile form id, the service still frees the current user's lock on the
        // desktop change entity.
        SERVICE.releaseMutexIfIsCurrentUser(901L, "wtpm_supsignpcchan_m");
        SERVICE.releaseMutexIfIsCurrentUser(902L, "wtpm_supsignpcchange");
        HRBaseServiceHelper locks = new HRBaseServiceHelper("bos_datalock");
        assertEquals(0, locks.count("bos_datalock", new QFilter("objectid", "=", "901").toArray()));
        // Another user's lock is left in place.
        assertEquals(1, locks.count("bos_datalock", new QFilter("objectid", "=", "902").toArray()));
    }

    @Test
    public void fullCancellationInvalidatesTheCardsAndGivesTheirQuotaBack() {
        // Type "2" counts quota from sign cards, so cancelling has to give quota back for the
        // valid cards.
        SupSignTestData.supCountCalType("2");
        try {
            SupSignTestData data = new SupSignTestData("Yu");
            DynamicObject original = data.bill("C", "2024-05-03", "2024-05-06");
            SignCardBatchService.genPunchCardByBillEntity(new DynamicObject[]{original});
            long cardId = original.getDynamicObjectCollection("entryentity").get(0).getLong("id");
            HRBaseServiceHelper cards = new HRBaseServiceHelper("wtpm_signcard");
            // The second card was already made invalid by an earlier change.
            long invalidCardId = original.getDynamicObjectCollection("entryentity").get(1).getLong("id");
            SupSignTestData.update(cards.loadSingle(invalidCardId), "status", "0");
            // A full change of the original over the same two dates, with iscancel set.
            DynamicObject change = data.bill("C", "2024-05-03", "2024-05-06");
            change.set("ischange", "1");
            change.set("iscancel", "1");
            change.set("originalid", original.getLong("id"));
            change.set("parent", original.getLong("id"));

            // Applying the change must invalidate the still-valid first card and leave the
            // already-invalid one at "0".
            SERVICE.changeEffectEvent(new DynamicObject[]{change});
            assertEquals("0", cards.loadSingle(cardId).getString("status"));
            assertEquals("0", cards.loadSingle(invalidCardId).getString("status"));
            List<DynamicObject> pools = List.of(new HRBaseServiceHelper("wtpm_supquotapool")
                    .loadDynamicObjectArray(new QFilter("attfile", "=", data.boid).toArray()));
            // Both cards are now invalid, so none of them uses the file's quota and usedcount
            // falls to 0.
            assertEquals(0, pools.get(0).getInt("usedcount"));
        } finally {
            SupSignTestData.supCountCalType(null);
        }
    }
}
