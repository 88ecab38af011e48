/* Stand-in for the platform's task state service: writes the state of tasks and sub-tasks to their records. */
package kd.wtc.wtbs.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.caltask.common.WTCCalSubTaskEntity;
import kd.wtc.wtbs.business.caltask.common.WTCCalTaskDetailEntity;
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

    /**
     * The results of attendance files in sub-tasks, one row per sub-task and file BO id in the
     * category's detail entity (category + "taskdetail"), written over.
     */
    public static void batchUpdateTaskDetailInfoBySubTaskIdAndAttFileBoId(List<WTCCalTaskDetailEntity> details, String category) {
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper(category + "taskdetail");
        for (WTCCalTaskDetailEntity detail : details) {
            DynamicObject row = detailHelper.loadDynamicObject(new QFilter[]{new QFilter("subtaskid", "=", detail.getSubTaskId()),
                    new QFilter("attFileBoId", "=", detail.getAttFileBoId())});
            row = row == null ? detailHelper.generateEmptyDynamicObject() : row;
            row.set("taskid", detail.getTaskId());
            row.set("subtaskid", detail.getSubTaskId());
            row.set("employee", detail.getEmployeeId());
            row.set("attfile", detail.getAttFileId());
            row.set("attFileBoId", detail.getAttFileBoId());
            row.set("realcalstartdate", detail.getRealCalStartDate());
            row.set("realcalenddate", detail.getRealCalEndDate());
            row.set("taskdetailstate", detail.getTaskDetailState().getCode());
            detailHelper.saveOne(row);
        }
    }

    /**
     * The end state, times and counts of a sub-task on its record, found by its id and its task's id.
     */
    public static void updateTaskSub(String category, WTCCalSubTaskEntity entity) {
        HRBaseServiceHelper subTasks = new HRBaseServiceHelper("wtbs_subtask");
        DynamicObject subTask = subTasks.loadDynamicObject(new QFilter[]{new QFilter("id", "=", entity.getId()),
                new QFilter("taskid", "=", entity.getTaskId())});
        if (subTask == null) {
            return;
        }
        subTask.set("status", entity.getSubTaskStatus().getCode());
        subTask.set("starttime", entity.getStartDate());
        subTask.set("endtime", entity.getEndDate());
        subTask.set("totalattfile", entity.getTotalAttFile());
        subTask.set("succeedattfile", entity.getSucceedAttFile());
        subTask.set("failedattfile", entity.getFailedAttFile());
        subTask.set("notrunattfile", entity.getNotRunAttFile());
        subTask.set("totalattperson", entity.getTotalAttPerson());
        subTask.set("succeedattperson", entity.getSucceedAttPerson());
        subTask.set("failedattperson", entity.getFailedAttPerson());
        subTask.set("notrunattperson", entity.getNotRunAttPerson());
        subTasks.updateDataOne(subTask);
    }
}
