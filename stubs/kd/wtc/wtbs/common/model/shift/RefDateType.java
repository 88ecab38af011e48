/* Stand-in for the platform's day references of shift times: the day before or after the shift day ("0", or none, is the shift day itself). */
package kd.wtc.wtbs.common.model.shift;

public enum RefDateType {

    LASTDAY("-1"),
    NEXTDAY("1");

    public final String code;

    RefDateType(String code) {
        this.code = code;
    }
}
