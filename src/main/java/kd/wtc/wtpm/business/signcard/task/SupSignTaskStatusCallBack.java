/*
 * Runs when a batch supplementary-sign task finishes. It reads the task log, decides which
 * operation the wtpm_supsignbatch bill should end with, releases the mutex held for that bill and
 * operation, and then runs the operation with the permission and data-permission checks skipped.
 * getTargetOpType turns a submit-style operation into "save" when task details failed and partial
 * submission does not cover them, using the task-detail queries inherited from the parent. A
 * successful operation then loads the task details for wtpm_supsign and writes an application
 * operation log. getTaskLog keeps the loaded log in the shared taskLog field.
 */
package kd.wtc.wtpm.business.signcard.task;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.wtc.wtbs.business.helper.WTCTaskServiceHelper;
import kd.wtc.wtbs.business.task.enums.TaskCategoryEnum;
import kd.wtc.wtbs.common.concurrent.WTCMutexHelper;

public class SupSignTaskStatusCallBack extends BillApplyTaskStatusCallBack {
    private static final Log LOG = LogFactory.getLog(SupSignTaskStatusCallBack.class);

    @Override
    public void finishedCallBack(Long taskId) {
        // 获取任务日志
        LOG.info("SupSignFinishedCallBackImpl.finishedCallBacktaskid = {}", taskId);
        // The task log supplies the bill id and the requested operation. The mutex is released
        // under the target operation key, so the target operation must be worked out before the
        // release.
        DynamicObject taskLog = this.getTaskLog(taskId);
        long billId = taskLog.getLong("billid");
        String opType = taskLog.getString("optype");
        String targetOpType = getTargetOpType(opType, taskId);
        WTCMutexHelper.release("wtpm_supsignbatch", targetOpType, String.valueOf(billId));

        // 对批量补刷卡单据执行目标操作
        OperateOption operateOption = OperateOption.create();
        // 设置应用ID
        operateOption.setVariableValue("currbizappid", "wtam");
        //新增taskId => operateOption扩展参数
        operateOption.setVariableValue("taskId", String.valueOf(taskId));
        // The downstream operation receives the task id and the final operation type through these
        // option variables.
        operateOption.setVariableValue("opType", targetOpType);

        operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
        operateOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());

        // Only the single bill named in the task log is operated on. A null or failed result skips
        // the detail loading and log writing below.
        OperationResult operationResult = OperationServiceHelper.executeOperate(targetOpType, "wtpm_supsignbatch",
            new Object[]{billId}, operateOption);
        LOG.info("SupSignFinishedCallBackImpl.finishedCallBack.operationResult={}", operationResult);
        //记录提交日志
        if (operationResult != null && operationResult.isSuccess()) {
            // 根据任务ID获取批量生成详情数据
            getTaskDetailData(taskId, "wtpm_supsign");
            // 添加提交日志
            addAppOperateLog("wtpm_supsign", opType);
        }
    }

    private String getTargetOpType(String opType, long taskId) {
        // 全部执行成功，单据保持原操作不变
        // 存在执行失败时，根据部分提交设置决定是否改为保存
        if(!"save".equals(opType)){
            // 判断是否存在执行失败的单据
            List<DynamicObject> failTaskDetailList = getTaskDetailStatusOneData(taskId,
                    "wtpm_supsigntaskdetail", false);
            boolean allSuccess = CollectionUtils.isEmpty(failTaskDetailList);
            if (!allSuccess) {
                // 判断补刷卡批量设置：部分提交、页面部分提交是否勾选
                boolean isPartSuccessSubmit = isPartSuccessSubmit();
                if(isPartSuccessSubmit) {
                    // 判断执行成功的单据
                    List<DynamicObject> successTaskDetailList = getTaskDetailStatusOneData(taskId,
                            "wtpm_supsigntaskdetail", true);
                    if (CollectionUtils.isEmpty(successTaskDetailList)) {
                        // 没有执行成功的单据时改为保存
                        opType = "save";
                    }
                } else {
                    opType = "save";
                }
            }
        }
        return opType;
    }

    @Override
    protected DynamicObject getTaskLog(Long taskId){
        // Only if the shared taskLog field is still null is the log loaded from
        // wtpm_supsigntasklog, and later calls reuse it.
        if (this.taskLog == null) {
            this.taskLog = BillApplyTaskHelper.getTaskLog(taskId, "wtpm_supsigntasklog");
        }
        return this.taskLog;
    }

    /**
     * Updates the task state after a sharding-task judgement error, under the WTPM_SUPSIGN task
     * category.
     */
    public void onShardingTaskBeJudgedError(long bizTaskId, long bizSubTaskId) {
        WTCTaskServiceHelper.updateStateOnShardingTaskBeJudgedError(bizTaskId, bizSubTaskId,
                TaskCategoryEnum.WTPM_SUPSIGN.getCode());
    }
}
