/* Stand-in for the platform's automatic supplementary card modes of a supplementary-sign rule: none, start, end, once. */
package kd.wtc.wtbs.common.enums.signcard;

public enum SupplementModeEnum {

    NONE("none"),
    START("start"),
    END("end"),
    ONCE("once");

    private final String code;

    SupplementModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
