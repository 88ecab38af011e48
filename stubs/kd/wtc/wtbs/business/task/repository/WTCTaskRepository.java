/* Stand-in for the platform's task repository of one task category: the task rows of its task entity. */
package kd.wtc.wtbs.business.task.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WTCTaskRepository {

    private final HRBaseServiceHelper taskHelper;

    public WTCTaskRepository(String taskEntity) {
        this.taskHelper = new HRBaseServiceHelper(taskEntity);
    }

    public DynamicObject loadTaskDynByTaskId(long taskId, String properties) {
        return taskHelper.loadSingle(taskId);
    }

    public void updateTaskDyn(DynamicObject task) {
        taskHelper.updateDataOne(task);
    }
}
