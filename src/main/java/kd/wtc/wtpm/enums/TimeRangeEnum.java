/*
 * Lists the periods over which supplement counts are limited, each with a lowercase code that
 * getCode returns.
 */
package kd.wtc.wtpm.enums;

/**
 * 补签次数限制周期：按周、按月、按季、按年、按考勤期间
 */
public enum TimeRangeEnum {

    WEEK("week"),
    MONTH("month"),
    QUARTER("quarter"),
    YEAR("year"),
    PERIOD("period");

    private final String code;

    TimeRangeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
