/* Stand-in for the platform's shift parse data of a bill's valid time: the shift of the day the time falls on. */
package kd.wtc.wtbs.common.model.evaluation;

public class ShiftParseVo {

    private final Shift shift;

    public ShiftParseVo(Shift shift) {
        this.shift = shift;
    }
}
