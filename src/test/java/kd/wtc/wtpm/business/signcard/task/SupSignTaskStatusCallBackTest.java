/*
 * Checks SupSignTaskStatusCallBack.finishedCallBack on a batch bill whose task log records a
 * submit. finish builds the bill, the task, the log, one successful detail and the requested
 * number of failed files, runs the callback and returns the bill's stored status.
 */
package kd.wtc.wtpm.business.signcard.task;

import static kd.wtc.wtpm.business.signcard.SupSignTestData.save;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SupSignTaskStatusCallBackTest {

    private static String finish(int failedFiles) {
        DynamicObject bill = save("wtpm_supsignbatch", "billno", "PB-9");
        long taskId = DB.genGlobalLongId();
        save("wtpm_supsigntask", "id", taskId);
        // The log links the task to the bill and names the operation the callback runs when the
        // task finishes.
        save("wtpm_supsigntasklog", "task", taskId, "billid", bill.getLong("id"), "optype", "submit");
        save("wtpm_supsigntaskdetail", "taskid", taskId, "matchstatus", "SUCCESS", "total", 2, "success", 2, "fail", 0);
        for (int i = 0; i < failedFiles; i++) {
            save("wtpm_supsigntaskdetail", "taskid", taskId, "matchstatus", "FAIL", "total", 1, "success", 0, "fail", 1);
        }
        // The callback is given only the task id; it finds the bill through the log saved above.
        new SupSignTaskStatusCallBack().finishedCallBack(taskId);
        return new HRBaseServiceHelper("wtpm_supsignbatch").loadSingle(bill.getLong("id")).getString("billstatus");
    }

    @Test
    public void finishedTaskRunsTheLoggedOperationAndASaveWhenAFileFailed() {
        // With no failed file the submitted bill reads B; with one failed file it reads A,
        // matching a save run after the logged operation.
        assertEquals("B", finish(0));
        assertEquals("A", finish(1));
    }
}
