/* Stand-in for the platform's point tags of a matched punch: which shift day it counts for (current, previous, next), set by matching or by hand. */
package kd.wtc.wtbs.common.enums.signcard;

public enum PointTagEnum {

    AUTO_CURRENT("auto_current"),
    AUTO_PREVIOUS("auto_previous"),
    AUTO_NEXT("auto_next"),
    MANUAL_CURRENT("manual_current"),
    MANUAL_PREVIOUS("manual_previous"),
    MANUAL_NEXT("manual_next");

    private final String code;

    PointTagEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
