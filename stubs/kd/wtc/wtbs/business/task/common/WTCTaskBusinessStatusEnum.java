/* Stand-in for the platform's business status of a task (matchstatus of the task row). */
package kd.wtc.wtbs.business.task.common;

public enum WTCTaskBusinessStatusEnum {

    RUNNING("RUNNING"),
    FINISHED("FINISHED");

    private final String sign;

    WTCTaskBusinessStatusEnum(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
