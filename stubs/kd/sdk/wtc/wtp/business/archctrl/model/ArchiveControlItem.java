/* Stand-in for the platform's archive-control item: one attendance file's day or date range to validate. */
package kd.sdk.wtc.wtp.business.archctrl.model;

import java.util.Date;

public class ArchiveControlItem {

    private final long dataIndex;
    private final Long attFileBoId;
    private final Date startDate;
    private final Date endDate;

    private ArchiveControlItem(long dataIndex, Long attFileBoId, Date startDate, Date endDate) {
        this.dataIndex = dataIndex;
        this.attFileBoId = attFileBoId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public static ArchiveControlItem ofDay(long dataIndex, Long attFileBoId, Date date) {
        return new ArchiveControlItem(dataIndex, attFileBoId, date, date);
    }

    public static ArchiveControlItem ofRange(long dataIndex, Long attFileBoId, Date startDate, Date endDate) {
        return new ArchiveControlItem(dataIndex, attFileBoId, startDate, endDate);
    }

    public void setBillId(Object billId) {
        // the bill is not part of the stand-in's validation
    }

    public void setDataObj(Object dataObj) {
        // the caller's object is not part of the stand-in's validation
    }

    public long getDataIndex() {
        return dataIndex;
    }

    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
