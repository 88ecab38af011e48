/* Stand-in for the platform's date range of an archive-control result. */
package kd.sdk.wtc.wtp.business.archctrl.model;

import java.util.Date;

public class DateRange {

    private final Date startDate;
    private final Date endDate;

    public DateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
