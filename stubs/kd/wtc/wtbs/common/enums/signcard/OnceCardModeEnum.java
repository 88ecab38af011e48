/* Stand-in for the platform's once-card ranges of a shift: the whole range, the start or end period, outside or inside the rest periods. */
package kd.wtc.wtbs.common.enums.signcard;

public enum OnceCardModeEnum {

    RANGE("range"),
    START("start"),
    END("end"),
    NOT_REST("notrest"),
    REST("rest");

    private final String code;

    OnceCardModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
