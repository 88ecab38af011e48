/* Stand-in for the platform's end states of a sub-task (status of its wtbs_subtask record). */
package kd.wtc.wtbs.business.task.common;

public enum WTCSubTaskStatus {

    FINISHED("finished"),
    TERMINATED("terminated"),
    ERROR("error");

    private final String code;

    WTCSubTaskStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
