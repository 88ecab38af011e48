/* Stand-in for the platform's task state service: writes the state of tasks and sub-tasks to their records. */
package kd.wtc.wtbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.task.repository.WTCTaskRepository;

public class WTCTaskServiceHelper {

    private WTCTaskServiceHelper() {
    }

    /**
     * A sub-task judged failed: the sub-task record and the task of the category end in error.
     */
    public static void updateStateOnShardingTaskBeJudgedError(long taskId, long subTaskId, String category) {
        HRBaseServiceHelper subTasks = new HRBaseServiceHelper("wtbs_subtask");
        DynamicObject subTask = subTasks.loadSingle(subTaskId);
        if (subTask != null) {
            subTask.set("status", "error");
            subTasks.updateDataOne(subTask);
        }
        WTCTaskRepository repository = WTCTaskInstanceHelper.getRepository(category);
        DynamicObject task = repository.loadTaskDynByTaskId(taskId, null);
        if (task != null) {
            task.set("taskstatus", "error");
            repository.updateTaskDyn(task);
        }
    }
}
