/* Stand-in for the platform's day references of a take-card rule's off-shift range: previous, current or next day. */
package kd.wtc.wtbs.wtbd.common.enums;

public enum TakeCardRuleRefDayEnum {

    PREVIOUS_DAY("-1"),
    CURRENT_DAY("0"),
    NEXT_DAY("1");

    public final String refDay;

    TakeCardRuleRefDayEnum(String refDay) {
        this.refDay = refDay;
    }
}
