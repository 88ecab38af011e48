/* Stand-in for the platform's task sources: started by a user, by the scheduler, or by a batch supplementary-sign bill. */
package kd.wtc.wtbs.business.task.common;

public enum WTCSource {

    MANUAL("manual"),
    SCHEDULE("schedule"),
    BATCH_AD("batch_ad");

    public final String code;

    WTCSource(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
