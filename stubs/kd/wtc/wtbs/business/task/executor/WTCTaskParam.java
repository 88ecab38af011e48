/*
 * Stand-in for the platform's sub-task parameter handed to the executor of a task category: the
 * main task and sub-task ids, the task's source and parameters (the request's dates among them, as
 * "yyyy-MM-dd HH:mm:ss" text, the form parameters travel in), and the sub-task's sharding details.
 */
package kd.wtc.wtbs.business.task.executor;

import java.util.List;
import java.util.Map;

public class WTCTaskParam {

    private final Long mainTaskId;
    private final Long taskId;
    private final String taskCategory;
    private final String taskSource;
    private final Map<String, Object> params;
    private final List<Object> taskShardingDetails;

    public WTCTaskParam(Long mainTaskId, Long taskId, String taskCategory, String taskSource, Map<String, Object> params,
                        List<Object> taskShardingDetails) {
        this.mainTaskId = mainTaskId;
        this.taskId = taskId;
        this.taskCategory = taskCategory;
        this.taskSource = taskSource;
        this.params = params;
        this.taskShardingDetails = taskShardingDetails;
    }

    public Long getMainTaskId() {
        return mainTaskId;
    }

    /**
     * The sub-task id.
     */
    public Long getTaskId() {
        return taskId;
    }

    public String getTaskCategory() {
        return taskCategory;
    }

    public String getTaskSource() {
        return taskSource;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Object getParam(String key) {
        return params.get(key);
    }

    public List<Object> getTaskShardingDetails() {
        return taskShardingDetails;
    }
}
