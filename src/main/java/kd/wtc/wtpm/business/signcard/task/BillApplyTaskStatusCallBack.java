/*
 * Base of the task-finished call-backs of batch apply tasks. A subclass loads taskLog and
 * implements finishedCallBack. The helpers here read the task details by category, keep their
 * totals in taskResult, and write them to the log with the bill number.
 */
package kd.wtc.wtpm.business.signcard.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignTaskHelper;
import kd.wtc.wtpm.vo.suppleapply.BillTaskResultVo;

/**
 * 批量申请任务结束回调：任务日志、任务明细结果及操作日志
 */
public abstract class BillApplyTaskStatusCallBack {

    private static final Log LOG = LogFactory.getLog(BillApplyTaskStatusCallBack.class);

    /**
     * 任务日志，由子类按任务类别加载
     */
    protected DynamicObject taskLog;

    /**
     * 任务明细结果统计
     */
    private BillTaskResultVo taskResult = new BillTaskResultVo();

    /**
     * 任务结束时由任务框架调用
     *
     * @param taskId 任务id
     */
    public abstract void finishedCallBack(Long taskId);

    protected DynamicObject getTaskLog(Long taskId) {
        return taskLog;
    }

    /**
     * 任务明细中有成功（true）或有失败（false）的行
     */
    public List<DynamicObject> getTaskDetailStatusOneData(long taskId, String taskDetailEntity, boolean success) {
        QFilter qFilter = new QFilter("taskid", "=", taskId);
        // Picks details with success above 0, or with fail above 0. A detail that has both counts
        // appears in either list.
        qFilter.and(success ? "success" : "fail", ">", 0);
        return Lists.newArrayList(new HRBaseServiceHelper(taskDetailEntity).loadDynamicObjectArray(qFilter.toArray()));
    }

    public boolean isPartSuccessSubmit() {
        return SignCardBatchService.isPartSuccessSubmit();
    }

    /**
     * 统计任务明细结果
     */
    public void getTaskDetailData(Long taskId, String taskCategory) {
        // Replaces taskResult, so addAppOperateLog must come after this call to log this task's
        // counts.
        taskResult = SupSignTaskHelper.getBillTaskResult(taskId, BillApplyTaskFactoryService.getTaskDetailEntityId(taskCategory));
    }

    /**
     * 记录单据操作日志：单据、操作及任务明细结果
     */
    public void addAppOperateLog(String taskCategory, String opType) {
        // taskLog may still be null here, and the bill number then prints as null.
        LOG.info("{} bill {} {}: cards {}, succeeded {}, partly succeeded {}, failed {}", taskCategory,
                taskLog == null ? null : taskLog.getString("billno"), opType, taskResult.getTotalCard(), taskResult.getSuccessCard(),
                taskResult.getPartSuccessCard(), taskResult.getAllFailCard());
    }
}
