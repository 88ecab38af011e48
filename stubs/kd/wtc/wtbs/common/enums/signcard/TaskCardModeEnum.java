/* Stand-in for the platform's take-card modes of a time sequence: earliest, latest, nearest punch in the window, or the last before / first after the point. */
package kd.wtc.wtbs.common.enums.signcard;

public enum TaskCardModeEnum {

    EARLIEST("earliest"),
    LATEST("latest"),
    FORWARD("forward"),
    BACKWARD("backward"),
    NEAREST("nearest");

    private final String code;

    TaskCardModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
