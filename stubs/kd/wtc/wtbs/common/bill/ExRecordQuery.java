/* Stand-in for the platform's exception-record question: one employee on one day. */
package kd.wtc.wtbs.common.bill;

import java.util.Date;

public class ExRecordQuery {

    private final Long employeeId;
    private final Date recordDate;

    public ExRecordQuery(Long employeeId, Date recordDate) {
        this.employeeId = employeeId;
        this.recordDate = recordDate;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public Date getRecordDate() {
        return recordDate;
    }
}
