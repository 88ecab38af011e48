/*
 * Stand-in for the platform's distributed-task helper. Sharding cuts a request's details into
 * sub-tasks (SHARD_SIZE files each) and records them (wtbs_subtask); the main job of a request runs
 * WTCMainTaskExecutor, which hands each sub-task, or the request itself when it has none, to the
 * executor bound to the request's category.
 */
package kd.wtc.wtbs.business.task.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.schedule.api.JobInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.task.dispatch.WTCTaskDispatchRequest;
import kd.wtc.wtbs.business.task.executor.WTCMainTaskExecutor;

public class WTCDistributeTaskHelper {

    static final int SHARD_SIZE = 100;

    private WTCDistributeTaskHelper() {
    }

    /**
     * The sub-tasks of the request's details, saved as running; the request keeps no details.
     */
    public static List<WTCTaskDispatchRequest> shardingSaveAndSlimReqStd(WTCTaskRequestStd request) {
        List<WTCTaskDispatchRequest> subTasks = new ArrayList<>();
        List<Map<String, Object>> details = request.getDetail() == null ? new ArrayList<>() : request.getDetail();
        HRBaseServiceHelper subTaskHelper = new HRBaseServiceHelper("wtbs_subtask");
        for (int from = 0; from < details.size(); from += SHARD_SIZE) {
            long subTaskId = DB.genGlobalLongId();
            DynamicObject subTask = subTaskHelper.generateEmptyDynamicObject();
            subTask.set("id", subTaskId);
            subTask.set("taskid", request.getTaskId());
            subTask.set("category", request.getCategory());
            subTask.set("status", "running");
            subTaskHelper.saveOne(subTask);
            subTasks.add(new WTCTaskDispatchRequest(subTaskId, new ArrayList<>(details.subList(from, Math.min(from + SHARD_SIZE, details.size())))));
        }
        request.setDetail(new ArrayList<>());
        return subTasks;
    }

    /**
     * The main job of the request: WTCMainTaskExecutor with the request and its sub-tasks.
     */
    public static JobInfo getMainTaskExecutorJobInfo(WTCTaskRequestStd request, List<WTCTaskDispatchRequest> subTasks) {
        Map<String, Object> params = new HashMap<>(4);
        params.put(WTCMainTaskExecutor.REQUEST, request);
        params.put(WTCMainTaskExecutor.SUB_TASKS, subTasks);
        return new JobInfo(WTCMainTaskExecutor.class.getName(), params);
    }

    /**
     * Records the task of a main job's parameters (wtbs_task: id, category, version, status).
     */
    public static void saveTask(Map<String, Object> params) {
        WTCTaskRequestStd request = (WTCTaskRequestStd) params.get(WTCMainTaskExecutor.REQUEST);
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("wtbs_task");
        DynamicObject task = taskHelper.generateEmptyDynamicObject();
        task.set("id", request.getTaskId());
        task.set("category", request.getCategory());
        task.set("version", request.getVersion());
        task.set("status", "running");
        taskHelper.saveOne(task);
    }
}
