/* Stand-in for the platform's scheduler job: the task class to run and the parameters it is run with. */
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {

    private final String taskClassname;
    private final Map<String, Object> params;

    public JobInfo(String taskClassname, Map<String, Object> params) {
        this.taskClassname = taskClassname;
        this.params = params;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
