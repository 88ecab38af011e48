/*
 * Tests TaskFormProcessorServiceImpl, which turns a batch bill's task form into a task request
 * with sub-task dispatch requests over the bill's attendance files. genTaskForm comes first: it
 * fills the request and writes a task log tying task, bill and operation; afterGenTaskForm then
 * marks the task RUNNING and, given a view, shows the submit tip. runTask keeps that order and
 * dispatches the main executor job, so the later tests can read back the finished task, the bill's
 * status, its list rows and the per-file task details.
 */
package kd.wtc.wtpm.business.signcard.task;

import static kd.wtc.wtpm.business.signcard.SupSignTestData.day;
import static kd.wtc.wtpm.business.signcard.SupSignTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.formtask.WTCTaskForm;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtpm.business.signcard.SupSignTestData;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;

public class TaskFormProcessorServiceImplTest {

    /**
     * These are the custom parameters the processor reads: bill id and number, task category,
     * dataChanged and operation type; every test submits.
     */
    private static WTCTaskForm form(DynamicObject batchBill, String taskCategory) {
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("billId", batchBill.getLong("id"));
        customParams.put("billNo", "PB-7");
        customParams.put("taskCategory", taskCategory);
        customParams.put("dataChanged", "1");
        customParams.put("opType", "submit");
        return new WTCTaskForm(customParams);
    }

    @Test
    public void batchBillBecomesARunningTaskOverItsAttendanceFiles() {
        SupSignTestData first = new SupSignTestData("Lv");
        SupSignTestData second = new SupSignTestData("Shi");
        DynamicObject bill = new HRBaseServiceHelper("wtpm_supsignbatch").generateEmptyDynamicObject();
        // Batch type 1 with two multipri entries gives the bill two attendance files.
        bill.set("batchsuptype", "1");
        bill.getDynamicObjectCollection("entryentitymultipri").addNew().set("multipriattfile", first.attFile);
        bill.getDynamicObjectCollection("entryentitymultipri").addNew().set("multipriattfile", second.attFile);
        new HRBaseServiceHelper("wtpm_supsignbatch").saveOne(bill);
        TaskFormProcessorServiceImpl processor = new TaskFormProcessorServiceImpl();

        WTCTaskForm taskForm = processor.genTaskForm(form(bill, "wtpm_supsign"));
        assertNull(taskForm.getErrMsg());
        assertEquals("wtpm_supsign", taskForm.getTaskRequest().getCategory());
        // Both files land in a single sub-task request carrying two details.
        assertEquals(1, taskForm.getSubTaskDispatchRequestList().size());
        assertEquals(2, taskForm.getSubTaskDispatchRequestList().get(0).getDetails().size());
        long taskId = taskForm.getTaskRequest().getTaskId();
        DynamicObject taskLog = new HRBaseServiceHelper("wtpm_supsigntasklog").loadDynamicObject(new QFilter("task", "=", taskId));
        assertEquals(bill.getLong("id"), taskLog.getLong("billid"));
        assertEquals("submit", taskLog.getString("optype"));

        // Without a view afterGenTaskForm only updates the task; the view overload then adds the
        // submit tip.
        processor.afterGenTaskForm(taskForm);
        assertEquals("RUNNING", new HRBaseServiceHelper("wtpm_supsigntask").loadSingle(taskId).getString("matchstatus"));
        FormView view = new FormView(null, new FormShowParameter(), null);
        processor.afterGenTaskForm(taskForm, view);
        assertEquals(SupSignKDString.batchSubmitTip(), view.getTips().get(0));
    }

    @Test
    public void billWithoutAttendanceFilesGetsNoTask() {
        // Same batch type but no file entries: genTaskForm sets the no-file message and leaves the
        // task request null.
        DynamicObject bill = save("wtpm_supsignbatch", "batchsuptype", "1");
        WTCTaskForm taskForm = new TaskFormProcessorServiceImpl().genTaskForm(form(bill, "wtpm_supsign"));
        assertEquals(SupSignKDString.noAttFile(), taskForm.getErrMsg());
        assertNull(taskForm.getTaskRequest());
    }

    /**
     * A saved one-to-many batch bill (entity wtpm_supsignbatch or wtpm_signcardapply) of the files,
     * with one sign at 09:00 of the date, each file rostered that day.
     */
    private static DynamicObject batchBill(String entity, String signDate, SupSignTestData... files) {
        HRBaseServiceHelper bills = new HRBaseServiceHelper(entity);
        DynamicObject bill = bills.generateEmptyDynamicObject();
        bill.set("billstatus", "A");
        bill.set("withperson", true);
        for (SupSignTestData file : files) {
            file.roster(signDate);
            bill.getDynamicObjectCollection("entryentityperson").addNew().set("exteaattfile", file.attFile);
        }
        // A single sign entry is shared by every file on the bill, at 9 * 3600 = 32400 seconds.
        DynamicObject sign = bill.getDynamicObjectCollection("entryentitysupinfo").addNew();
        sign.set("signdate", day(signDate));
        sign.set("suppleworktime", 9 * 3600);
        bills.saveOne(bill);
        return bill;
    }

    /**
     * The task of the bill built from the task form and run as the task framework runs it; its id.
     */
    private static long runTask(DynamicObject bill, String taskCategory) {
        TaskFormProcessorServiceImpl processor = new TaskFormProcessorServiceImpl();
        WTCTaskForm taskForm = processor.genTaskForm(form(bill, taskCategory));
        processor.afterGenTaskForm(taskForm);
        // The tests read the task, rows and bill status right after this dispatch returns.
        ScheduleServiceHelper.dispatch(WTCDistributeTaskHelper.getMainTaskExecutorJobInfo(taskForm.getTaskRequest(),
                taskForm.getSubTaskDispatchRequestList()));
        return taskForm.getTaskRequest().getTaskId();
    }

    private static DynamicObject[] rowsOf(String entity, String key, long id) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter(key, "=", id).toArray());
    }

    @Test
    public void batchTaskChecksEachFileAndSubmitsTheBillWithItsPassedFilesUnderPartialSubmit() {
        SupSignTestData locked = new SupSignTestData("Han");
        SupSignTestData open = new SupSignTestData("Yang");
        // An archive control over all of May covers the first file's sign date 2024-05-06, so only
        // that file should fail its check.
        save("wtp_archivecontrol", "attfile", locked.boid, "startdate", day("2024-05-01"), "enddate", day("2024-05-31"));
        DynamicObject bill = batchBill("wtpm_supsignbatch", "2024-05-06", locked, open);
        // The submit-check type 2 is set only around the task run and reset to null in the finally
        // block; with it the bill still reaches B although one file fails.
        save("wtp_billsystemparam", "id", 1L, "checksubmittype", "2");
        long taskId;
        try {
            taskId = runTask(bill, "wtpm_supsign");
        } finally {
            save("wtp_billsystemparam", "id", 1L, "checksubmittype", null);
        }

        assertEquals("B", new HRBaseServiceHelper("wtpm_supsignbatch").loadSingle(bill.getLong("id")).getString("billstatus"));
        assertEquals("FINISHED", new HRBaseServiceHelper("wtpm_supsigntask").loadSingle(taskId).getString("matchstatus"));
        // One list row per file: the locked file's row fails with the archive message, the other
        // passes with no message, and both carry the sign date.
        DynamicObject[] rows = rowsOf("wtpm_supsignlist", "billid", bill.getLong("id"));
        assertEquals(2, rows.length);
        for (DynamicObject row : rows) {
            boolean isLocked = row.getLong("attfile.id") == locked.boid;
            assertEquals(!isLocked, row.getBoolean("ischeckpass"));
            assertEquals(isLocked ? "人员补签日期2024-05-06的考勤数据已封存。" : null, row.getString("errormsg"));
            assertEquals(day("2024-05-06"), row.getDate("supsigninfo.signdate"));
        }
        // One detail per file, one card each: FAIL for the locked file, SUCCESS for the open one.
        DynamicObject[] details = rowsOf("wtpm_supsigntaskdetail", "taskid", taskId);
        assertEquals(2, details.length);
        for (DynamicObject detail : details) {
            assertEquals(detail.getLong("attfile.id") == locked.boid ? "FAIL" : "SUCCESS", detail.getString("matchstatus"));
            assertEquals(1, detail.getInt("total"));
        }
    }

    @Test
    public void signCardApplyTaskChecksItsFileAndHasNoCallBack() {
        DynamicObject bill = batchBill("wtpm_signcardapply", "2024-05-07", new SupSignTestData("Zhu"));
        long taskId = runTask(bill, "wtpm_signcard");

        // The sign-card task finishes and its only row passes, yet the bill stays in A, since no
        // status callback moves it.
        assertEquals("A", new HRBaseServiceHelper("wtpm_signcardapply").loadSingle(bill.getLong("id")).getString("billstatus"));
        assertEquals("FINISHED", new HRBaseServiceHelper("wtpm_signcardtask").loadSingle(taskId).getString("matchstatus"));
        DynamicObject[] rows = rowsOf("wtpm_signcardlist", "billid", bill.getLong("id"));
        assertEquals(1, rows.length);
        assertTrue(rows[0].getBoolean("ischeckpass"));
        assertEquals("SUCCESS", rowsOf("wtpm_signcardtaskdetail", "taskid", taskId)[0].getString("matchstatus"));
    }
}
