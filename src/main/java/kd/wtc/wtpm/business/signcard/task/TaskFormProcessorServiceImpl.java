/*
 * Builds the distributed task for a supplementary-sign or sign-card apply request and adjusts the
 * task around that build. genTaskForm turns the form's custom parameters into an ApplyReqVo and
 * collects the attendance-file entries to process. It drops the entries excluded for the current
 * employee, saves a task log with fresh ids, shards the request into sub-task dispatch requests
 * and clears the bill's task status cache. The view overload of afterGenTaskForm shows a submit
 * tip, and the other overload sets the stored task's matchstatus to running.
 */
package kd.wtc.wtpm.business.signcard.task;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.formtask.TaskFormProcessorService;
import kd.wtc.wtbs.business.formtask.WTCTaskForm;
import kd.wtc.wtbs.business.helper.WTCTaskInstanceHelper;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.common.WTCTaskBusinessStatusEnum;
import kd.wtc.wtbs.business.task.common.WTCTaskRequest;
import kd.wtc.wtbs.business.task.dispatch.WTCTaskDispatchRequest;
import kd.wtc.wtbs.business.task.repository.WTCTaskRepository;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;
import kd.wtc.wtpm.business.signcard.signcardapply.helper.SignCardApplyHelper;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.vo.suppleapply.ApplyReqVo;

public class TaskFormProcessorServiceImpl implements TaskFormProcessorService {
    protected static final Log LOG = LogFactory.getLog(TaskFormProcessorServiceImpl.class);

    public void beforeGenTaskForm(Object param) {

    }

    public WTCTaskForm genTaskForm(Object param) {
        log("TaskFormProcessorServiceImpl.genTaskForm begin");
        WTCTaskForm taskForm = (WTCTaskForm) param;
        Map<String, Object> customParams = taskForm.getCustomParams();
        // Serialising the map to JSON and parsing it back turns the loose custom parameters into a
        // typed ApplyReqVo.
        ApplyReqVo applyReqVo = JSON.parseObject(JSON.toJSONString(customParams), ApplyReqVo.class);
        List<Map<String, Object>> attFileIdMapList;
        String dataChanged = applyReqVo.getDataChanged();
        // A dataChanged value of "1" reads attendance files from the stored bill. Any other value,
        // including null, tries the batch request data first and falls back to the bill.
        if ("1".equals(dataChanged)) {
            // 单据
            attFileIdMapList = getFormProcessAttFileIds(applyReqVo);
        } else {
            attFileIdMapList = getBatchBillAttFileIds(applyReqVo);
        }
        log("TaskFormProcessorServiceImpl.genTaskForm.getCurrentAttFilesBoIds.size={}", attFileIdMapList.size());
        removeLeaveAttFile(attFileIdMapList);
        // With no attendance files no task is built. Only the error message is set, and the form
        // goes back without a request.
        if (CollectionUtils.isEmpty(attFileIdMapList)) {
            String msg = SupSignKDString.noAttFile();
            taskForm.setErrMsg(msg);
            return taskForm;
        }
        // 保存任务日志
        saveTaskLog(applyReqVo);
        // 设置传递的请求参数
        WTCTaskRequestStd request = BillApplyTaskService.setDistributedTaskRequest(applyReqVo);
        request.setDetail(attFileIdMapList);
        // Splits the request into sub-task dispatch requests. The form carries both the full
        // request and this list.
        List<WTCTaskDispatchRequest> subTaskDispatchRequestList = WTCDistributeTaskHelper.shardingSaveAndSlimReqStd(request);
        // 删除任务过程缓存
        BillApplyTaskService.deleteTaskStatusCache(applyReqVo.getBillId());
        taskForm.setTaskRequest(request);
        taskForm.setSubTaskDispatchRequestList(subTaskDispatchRequestList);
        log("TaskFormProcessorServiceImpl.genTaskForm end");
        return taskForm;
    }

    private List<Map<String, Object>> getFormProcessAttFileIds(ApplyReqVo applyReqVo) {
        String taskCategory = applyReqVo.getTaskCategory();
        long billId = applyReqVo.getBillId();
        DynamicObject dataEntity;
        // Category wtpm_supsign loads the batch supplementary-sign bill; every other category
        // loads a sign-card apply.
        if ("wtpm_supsign".equals(taskCategory)) {
            dataEntity = SupSignHelper.queryBatchBillById(billId);
        } else {
            dataEntity = SignCardApplyHelper.querySignCardApply(billId);
        }
        return SignCardBatchService.getCurrentAttFilesBoIds(dataEntity);
    }

    private List<Map<String, Object>> getBatchBillAttFileIds(ApplyReqVo applyReqVo) {
        List<Map<String, Object>> batchBillAttFileIds = SignCardBatchService.getBatchBillAttFileIds(applyReqVo);
        if (WTCCollections.isEmpty(batchBillAttFileIds)) {
            batchBillAttFileIds = getFormProcessAttFileIds(applyReqVo);
        }
        return batchBillAttFileIds;
    }

    private void saveTaskLog(ApplyReqVo applyReqVo) {
        // Two global ids are drawn in one call. The first becomes the task id and the second, as
        // text, the version.
        long[] ids = DB.genGlobalLongIds(2);
        applyReqVo.setTaskId(ids[0]);
        applyReqVo.setVersion(String.valueOf(ids[1]));
        BillApplyTaskHelper.saveTaskLog(applyReqVo);
    }

    public void afterGenTaskForm(Object param, IFormView view) {
        WTCTaskForm taskForm = (WTCTaskForm) param;
        Map<String, Object> customParams = taskForm.getCustomParams();
        ApplyReqVo applyReqVo = JSON.parseObject(JSON.toJSONString(customParams), ApplyReqVo.class);
        String opKey = applyReqVo.getOpType();
        // Only submit and submiteffect show a tip. Which tip is shown depends on whether
        // partial-success submission is enabled.
        if ("submit".equals(opKey)
                || "submiteffect".equals(opKey)) {
            boolean partSuccessSubmit = SignCardBatchService.isPartSuccessSubmit();
            String tip;
            if (partSuccessSubmit) {
                tip = SupSignKDString.oneSuccessSubmit();
            } else {
                tip = SupSignKDString.batchSubmitTip();
            }
            view.showTipNotification(tip);
        }
    }

    public void afterGenTaskForm(Object param) {
        WTCTaskForm taskForm = (WTCTaskForm) param;
        WTCTaskRequest taskRequest = taskForm.getTaskRequest();
        long taskId = taskRequest.getTaskId();
        String category = taskRequest.getCategory();
        WTCTaskRepository repository = WTCTaskInstanceHelper.getRepository(category);
        // Loads the stored task record by id through the repository for its category, then writes
        // it back with the running status.
        DynamicObject dyn = repository.loadTaskDynByTaskId(taskId, null);
        dyn.set("matchstatus", WTCTaskBusinessStatusEnum.RUNNING.getSign());
        repository.updateTaskDyn(dyn);
    }

    /**
     * Messages are written only when debug logging is on, filling the placeholders of the log
     * format with params.
     */
    private void log(String log, Object... params) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(log, params);
        }
    }

    /**
     * 移除当前员工对应需排除的考勤档案
     */
    private void removeLeaveAttFile(List<Map<String, Object>> attFileIdMapList) {
        // The list is changed in place: entries whose attFileBoId value is in the current
        // employee's set are removed. An empty set leaves the list untouched.
        Long employeeBoId = BillUnifyService.getEmployeeBoId();
        Set<Long> attFileLevelBoIds = BillCommonService.getInstance().getAttFileLevelBoIds(employeeBoId);
        if (WTCCollections.isNotEmpty(attFileLevelBoIds)) {
            attFileIdMapList.removeIf(item -> attFileLevelBoIds.contains(item.get("attFileBoId")));
        }
    }
}
