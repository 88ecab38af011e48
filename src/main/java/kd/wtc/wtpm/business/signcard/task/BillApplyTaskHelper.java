/*
 * Writes and reads the task and task-log rows of a batch apply task. The entities come from
 * BillApplyTaskFactoryService by task category, and the log row points back to the task by its id.
 */
package kd.wtc.wtpm.business.signcard.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtpm.vo.suppleapply.ApplyReqVo;

/**
 * 批量申请任务的任务及任务日志
 */
public class BillApplyTaskHelper {

    private BillApplyTaskHelper() {
    }

    /**
     * 根据任务id查询任务日志
     *
     * @param taskId    任务id
     * @param logEntity 任务日志实体
     * @return 任务日志，不存在时为null
     */
    public static DynamicObject getTaskLog(Long taskId, String logEntity) {
        // The log is looked up by its task reference, through a new helper on each call instead of
        // one from the factory.
        return new HRBaseServiceHelper(logEntity).loadDynamicObject(new QFilter("task", "=", taskId));
    }

    /**
     * 保存任务类别下的任务及其日志（单据、操作）
     *
     * @param applyReqVo 申请请求，已设置任务id及版本
     */
    public static void saveTaskLog(ApplyReqVo applyReqVo) {
        String taskCategory = applyReqVo.getTaskCategory();
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper(BillApplyTaskFactoryService.getTaskEntityId(taskCategory));
        // The task row is saved first, with only the id and version the request carries. The log
        // row saved after it references the task by that same id.
        DynamicObject task = taskHelper.generateEmptyDynamicObject();
        task.set("id", applyReqVo.getTaskId());
        task.set("version", applyReqVo.getVersion());
        taskHelper.saveOne(task);
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper(BillApplyTaskFactoryService.getTaskLogEntityId(taskCategory));
        DynamicObject taskLog = logHelper.generateEmptyDynamicObject();
        taskLog.set("task", applyReqVo.getTaskId());
        taskLog.set("billid", applyReqVo.getBillId());
        taskLog.set("billno", applyReqVo.getBillNo());
        taskLog.set("optype", applyReqVo.getOpType());
        taskLog.set("org", applyReqVo.getOrg());
        logHelper.saveOne(taskLog);
    }
}
