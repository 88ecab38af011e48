/* Stand-in for the platform SDK's overtime span of one duty date, as extension code sees it. */
package kd.sdk.wtc.wtom.business.model;

import java.util.Date;

public class OtDutyDateStartEndTimeVo {

    private final Date startTime;
    private final Date endTime;

    public OtDutyDateStartEndTimeVo(Date startTime, Date endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }
}
