/*
 * Stand-in for the platform's shift detail: one period of a shift, its start and end as a day
 * reference (RefDateType code) plus seconds from that day's midnight, whether it is a work start or
 * end, its out-work type ("B" rest, "S" core time) and the punch points. With a check date set, the
 * absolute start and end are that day's points. A plain bean, so it can be copied property by
 * property.
 */
package kd.wtc.wtbs.common.model.evaluation;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.wtc.wtbs.common.model.shift.RefDateType;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class ShiftDetail {

    private String outWorkType;
    private boolean workTimeStart;
    private boolean workTimeEnd;
    private String refStartDay;
    private int shiftStartDate;
    private String refEndDay;
    private int shiftEndDate;
    private Integer workTime;
    private long startPunchCardPointEntryId;
    private long endPunchCardPointEntryId;
    private Long shiftPeriodId;
    private Date checkDate;

    public String getOutWorkType() {
        return outWorkType;
    }

    public void setOutWorkType(String outWorkType) {
        this.outWorkType = outWorkType;
    }

    public boolean isWorkTimeStart() {
        return workTimeStart;
    }

    public void setWorkTimeStart(boolean workTimeStart) {
        this.workTimeStart = workTimeStart;
    }

    public boolean isWorkTimeEnd() {
        return workTimeEnd;
    }

    public void setWorkTimeEnd(boolean workTimeEnd) {
        this.workTimeEnd = workTimeEnd;
    }

    public String getRefStartDay() {
        return refStartDay;
    }

    public void setRefStartDay(String refStartDay) {
        this.refStartDay = refStartDay;
    }

    public int getShiftStartDate() {
        return shiftStartDate;
    }

    public void setShiftStartDate(int shiftStartDate) {
        this.shiftStartDate = shiftStartDate;
    }

    public String getRefEndDay() {
        return refEndDay;
    }

    public void setRefEndDay(String refEndDay) {
        this.refEndDay = refEndDay;
    }

    public int getShiftEndDate() {
        return shiftEndDate;
    }

    public void setShiftEndDate(int shiftEndDate) {
        this.shiftEndDate = shiftEndDate;
    }

    public Integer getWorkTime() {
        return workTime;
    }

    public void setWorkTime(Integer workTime) {
        this.workTime = workTime;
    }

    public long getStartPunchCardPointEntryId() {
        return startPunchCardPointEntryId;
    }

    public void setStartPunchCardPointEntryId(long startPunchCardPointEntryId) {
        this.startPunchCardPointEntryId = startPunchCardPointEntryId;
    }

    public long getEndPunchCardPointEntryId() {
        return endPunchCardPointEntryId;
    }

    public void setEndPunchCardPointEntryId(long endPunchCardPointEntryId) {
        this.endPunchCardPointEntryId = endPunchCardPointEntryId;
    }

    public Long getShiftPeriodId() {
        return shiftPeriodId;
    }

    public void setShiftPeriodId(Long shiftPeriodId) {
        this.shiftPeriodId = shiftPeriodId;
    }

    public void setCheckDate(Date checkDate) {
        this.checkDate = checkDate;
    }

    public Date getAbsoluteShiftStartDate() {
        return absolute(refStartDay, shiftStartDate);
    }

    public Date getAbsoluteShiftEndDate() {
        return absolute(refEndDay, shiftEndDate);
    }

    private Date absolute(String refDay, int seconds) {
        if (checkDate == null) {
            return null;
        }
        LocalDateTime day = WTCDateUtils.toLocalDate(checkDate).atStartOfDay();
        if (RefDateType.NEXTDAY.code.equals(refDay)) {
            day = day.plusDays(1);
        } else if (RefDateType.LASTDAY.code.equals(refDay)) {
            day = day.minusDays(1);
        }
        return Date.from(day.plusSeconds(seconds).atZone(ZoneId.systemDefault()).toInstant());
    }
}
