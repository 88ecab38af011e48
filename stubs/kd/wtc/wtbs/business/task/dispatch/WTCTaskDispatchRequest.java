/* Stand-in for the platform's sub-task dispatch request: one shard of a task's details under its own sub-task id. */
package kd.wtc.wtbs.business.task.dispatch;

import java.util.List;
import java.util.Map;

public class WTCTaskDispatchRequest {

    private final long subTaskId;
    private final List<Map<String, Object>> details;

    public WTCTaskDispatchRequest(long subTaskId, List<Map<String, Object>> details) {
        this.subTaskId = subTaskId;
        this.details = details;
    }

    public long getSubTaskId() {
        return subTaskId;
    }

    public List<Map<String, Object>> getDetails() {
        return details;
    }
}
