/* Stand-in for the platform's registered task categories. */
package kd.wtc.wtbs.business.task.enums;

public enum TaskCategoryEnum {

    WTPM_SUPSIGN("wtpm_supsign");

    private final String code;

    TaskCategoryEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
