/* Stand-in for the platform's state of one attendance file in a task: calculated, failed, or not calculated. */
package kd.wtc.wtbs.business.task.common;

import java.util.Arrays;

public enum WTCTaskDetailStatus {

    SUCCESS("success"),
    FAIL("fail"),
    NOT_ACCOUNT("notaccount");

    private final String code;

    WTCTaskDetailStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static WTCTaskDetailStatus from(String code) {
        return Arrays.stream(values()).filter(status -> status.code.equals(code)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no task detail status " + code));
    }
}
