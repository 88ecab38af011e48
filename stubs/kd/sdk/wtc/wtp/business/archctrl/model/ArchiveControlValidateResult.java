/* Stand-in for the platform's failed archive-control item: 0 when the dates are locked, 1 when their deadline has passed. */
package kd.sdk.wtc.wtp.business.archctrl.model;

import java.util.Date;

public class ArchiveControlValidateResult {

    private final Long dataIndex;
    private final Long attFileBoId;
    private final int validateType;
    private final Date deadline;
    private final DateRange failDateRange;

    public ArchiveControlValidateResult(Long dataIndex, Long attFileBoId, int validateType, Date deadline, DateRange failDateRange) {
        this.dataIndex = dataIndex;
        this.attFileBoId = attFileBoId;
        this.validateType = validateType;
        this.deadline = deadline;
        this.failDateRange = failDateRange;
    }

    public Long getDataIndex() {
        return dataIndex;
    }

    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public int getValidateType() {
        return validateType;
    }

    public Date getDeadline() {
        return deadline;
    }

    public DateRange getFailDateRange() {
        return failDateRange;
    }
}
