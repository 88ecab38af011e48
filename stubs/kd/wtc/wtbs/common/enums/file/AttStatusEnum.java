/* Stand-in for the platform's attendance status of an attendance tag (atttag.attendstatus). */
package kd.wtc.wtbs.common.enums.file;

public enum AttStatusEnum {

    ATT_NORMAL("1"),
    ATT_STOP("2");

    private final String code;

    AttStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
