/* Stand-in for the platform's attendance modes of an attendance file's mode schedule: no card, once card, many cards. */
package kd.wtc.wtbs.common.enums;

public enum AttModeEnum {

    NO_CARD("nocard"),
    ONES_CARD("oncecard"),
    MANY_CARD("manycard");

    private final String code;

    AttModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
