/* Stand-in for the platform's take-card rule constants: the default end of a take-card range, in seconds of the day (24:00). */
package kd.wtc.wtbs.common.constants.takecard;

public class CardRuleConstants {

    public static final Integer TAKE_CARD_END_TIME_DEFAULT = 86400;

    private CardRuleConstants() {
    }
}
