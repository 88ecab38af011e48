/* Stand-in for the platform's job detail of an attendance file: the days the employee's job covers. */
package kd.wtc.wtbs.common.model.billservice;

import java.time.LocalDate;

public class BillAttFileAndJobDetail {

    private final long attFileBoId;
    private final LocalDate startDate;
    private final LocalDate endDate;

    public BillAttFileAndJobDetail(long attFileBoId, LocalDate startDate, LocalDate endDate) {
        this.attFileBoId = attFileBoId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public long getAttFileBoId() {
        return attFileBoId;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }
}
