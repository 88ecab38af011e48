package kd.wtc.wtpm.business.signcard.task;

import static kd.wtc.wtpm.business.signcard.SupSignTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.formtask.WTCTaskForm;
import kd.wtc.wtpm.business.signcard.SupSignTestData;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;

public class TaskFormProcessorServiceImplTest {

    private static WTCTaskForm form(DynamicObject batchBill) {
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("billId", batchBill.getLong("id"));
        customParams.put("billNo", "PB-7");
        customParams.put("taskCategory", "wtpm_supsign");
        customParams.put("dataChanged", "1");
        customParams.put("opType", "submit");
        return new WTCTaskForm(customParams);
    }

    @Test
    public void batchBillBecomesARunningTaskOverItsAttendanceFiles() {
        SupSignTestData first = new SupSignTestData("Lv");
        SupSignTestData second = new SupSignTestData("Shi");
        DynamicObject bill = new HRBaseServiceHelper("wtpm_supsignbatch").generateEmptyDynamicObject();
        bill.set("batchsuptype", "1");
        bill.getDynamicObjectCollection("entryentitymultipri").addNew().set("multipriattfile", first.attFile);
        bill.getDynamicObjectCollection("entryentitymultipri").addNew().set("multipriattfile", second.attFile);
        new HRBaseServiceHelper("wtpm_supsignbatch").saveOne(bill);
        TaskFormProcessorServiceImpl processor = new TaskFormProcessorServiceImpl();

        WTCTaskForm taskForm = processor.genTaskForm(form(bill));
        assertNull(taskForm.getErrMsg());
        assertEquals("wtpm_supsign", taskForm.getTaskRequest().getCategory());
        assertEquals(1, taskForm.getSubTaskDispatchRequestList().size());
        assertEquals(2, taskForm.getSubTaskDispatchRequestList().get(0).getDetails().size());
        long taskId = taskForm.getTaskRequest().getTaskId();
        DynamicObject taskLog = new HRBaseServiceHelper("wtpm_supsigntasklog").loadDynamicObject(new QFilter("task", "=", taskId));
        assertEquals(bill.getLong("id"), taskLog.getLong("billid"));
        assertEquals("submit", taskLog.getString("optype"));

        processor.afterGenTaskForm(taskForm);
        assertEquals("RUNNING", new HRBaseServiceHelper("wtpm_supsigntask").loadSingle(taskId).getString("matchstatus"));
        FormView view = new FormView(null, new FormShowParameter(), null);
        processor.afterGenTaskForm(taskForm, view);
        assertEquals(SupSignKDString.batchSubmitTip(), view.getTips().get(0));
    }

    @Test
    public void billWithoutAttendanceFilesGetsNoTask() {
        DynamicObject bill = save("wtpm_supsignbatch", "batchsuptype", "1");
        WTCTaskForm taskForm = new TaskFormProcessorServiceImpl().genTaskForm(form(bill));
        assertEquals(SupSignKDString.noAttFile(), taskForm.getErrMsg());
        assertNull(taskForm.getTaskRequest());
    }
}
