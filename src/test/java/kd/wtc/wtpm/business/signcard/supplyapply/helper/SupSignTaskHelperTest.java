/*
 * Checks three SupSignTaskHelper routines against stored task rows: tallying a task's per-file
 * details into one result, opening the result form only after the task has stopped running, and
 * marking a batch bill's list rows valid when all its cards failed. Each test takes a fresh global
 * id so its task rows do not mix with those of other tests.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.helper;

import static kd.wtc.wtpm.business.signcard.SupSignTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtpm.vo.suppleapply.BillTaskResultVo;

public class SupSignTaskHelperTest {

    /**
     * One detail row stands for one attendance file, with its match status and its card counts.
     */
    private static void detail(long taskId, String matchStatus, int total, int success, int fail) {
        save("wtpm_supsigntaskdetail", "taskid", taskId, "matchstatus", matchStatus, "total", total, "success", success, "fail", fail);
    }

    @Test
    public void taskResultTalliesEachFileIntoOneBucket() {
        long taskId = DB.genGlobalLongId();
        detail(taskId, "SUCCESS", 3, 3, 0);
        detail(taskId, "FAIL", 5, 3, 2);
        detail(taskId, "FAIL", 4, 0, 4);
        detail(taskId, "NOTRUN", 2, 0, 0);
        BillTaskResultVo result = SupSignTaskHelper.getBillTaskResult(taskId, "wtpm_supsigntaskdetail");
        // Four files tally as follows: total 3 + 5 + 4 + 2 = 14 cards; 3 successes from the
        // SUCCESS file; the FAIL file with some successes gives 3 partly-succeeded and 2
        // partly-failed; the FAIL file with none gives 4 all-failed; the NOTRUN file gives 2 not
        // run.
        assertEquals(4, result.getTotalAttFile().intValue());
        assertEquals(14, result.getTotalCard().intValue());
        assertEquals(3, result.getSuccessCard().intValue());
        assertEquals(3, result.getPartSuccessCard().intValue());
        assertEquals(2, result.getPartFailCard().intValue());
        assertEquals(4, result.getAllFailCard().intValue());
        assertEquals(2, result.getNotRunCard().intValue());
        // A task id with no details yields zero counts rather than null, since intValue is called
        // with no null guard.
        assertEquals(0, SupSignTaskHelper.getBillTaskResult(-1L, "wtpm_supsigntaskdetail").getSuccessCard().intValue());
    }

    @Test
    public void resultFormOpensOnlyOnceTheTaskIsNoLongerRunning() {
        long taskId = DB.genGlobalLongId();
        // The task row reuses the id; while its status is RUNNING no form is shown.
        save("wtpm_signcardtask", "id", taskId, "matchstatus", "RUNNING");
        FormView view = new FormView(null, new FormShowParameter(), null);
        FormView parent = new FormView(null, new FormShowParameter(), null);
        SupSignTaskHelper.showTaskResultForm(view, parent, taskId, "wtpm_signcard");
        assertTrue(view.getShownForms().isEmpty());

        // Once the stored status reads FINISHED, one modal form wtpm_signcardtaskresul opens,
        // carrying the parent's page id as parentViewPageId.
        save("wtpm_signcardtask", "id", taskId, "matchstatus", "FINISHED");
        SupSignTaskHelper.showTaskResultForm(view, parent, taskId, "wtpm_signcard");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("wtpm_signcardtaskresul", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(parent.getPageId(), shown.getCustomParam("parentViewPageId"));
    }

    @Test
    public void savingABatchBillWhoseCardsAllFailedMarksItsListRowsValid() {
        DynamicObject bill = save("wtpm_supsignbatch", "billno", "PB-3");
        // The row starts invalid so the call below has something to change.
        DynamicObject row = save("wtpm_supsignlist", "billid", bill, "isvalid", false);
        long taskId = DB.genGlobalLongId();
        // The task's single file failed every card, 2 of 2, and the option below names that task
        // and a save operation.
        detail(taskId, "FAIL", 2, 0, 2);
        OperateOption option = OperateOption.create();
        option.setVariableValue("taskId", String.valueOf(taskId));
        option.setVariableValue("opType", "save");
        SupSignTaskHelper.tempBillAllFailSetValid(new DynamicObject[]{bill}, "wtpm_supsign", option);
        // After the call the row that was stored invalid reads valid.
        assertTrue(new HRBaseServiceHelper("wtpm_supsignlist").loadSingle(row.getLong("id")).getBoolean("isvalid"));
    }
}
