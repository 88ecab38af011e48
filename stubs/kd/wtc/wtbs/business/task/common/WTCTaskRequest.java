/* Stand-in for the platform's task request: the task's id, version and category. */
package kd.wtc.wtbs.business.task.common;

public class WTCTaskRequest {

    private long taskId;
    private String version;
    private String category;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
