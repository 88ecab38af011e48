/*
 * Stand-in for the platform's sub-task executor: the executor that a task category is bound to
 * runs each sub-task's parameter. Its helper reads and writes the sub-task record (wtbs_subtask:
 * stop, progress).
 */
package kd.wtc.wtbs.business.task.executor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public abstract class WTCShardingAbleTask {

    public abstract void execute(WTCTaskParam taskParam);

    public static class WTCShardingTaskHelper {

        private static final HRBaseServiceHelper SUB_TASKS = new HRBaseServiceHelper("wtbs_subtask");

        private WTCShardingTaskHelper() {
        }

        /**
         * Whether the sub-task was asked to stop.
         */
        public static boolean isStop(Long subTaskId) {
            DynamicObject subTask = SUB_TASKS.loadSingle(subTaskId == null ? 0L : subTaskId);
            return subTask != null && subTask.getBoolean("stop");
        }

        public static void reportProgress(Long subTaskId, int progress) {
            DynamicObject subTask = SUB_TASKS.loadSingle(subTaskId == null ? 0L : subTaskId);
            if (subTask != null) {
                subTask.set("progress", progress);
                SUB_TASKS.updateDataOne(subTask);
            }
        }
    }
}
