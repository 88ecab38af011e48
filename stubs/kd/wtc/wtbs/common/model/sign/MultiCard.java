/* Stand-in for the platform's multi-card result: one file's effective punches of one shift day, one entry per must-sign point. */
package kd.wtc.wtbs.common.model.sign;

import java.time.LocalDate;
import java.util.List;

public class MultiCard {

    private Long employeeId;
    private Long orgId;
    private String attCard;
    private LocalDate shiftDate;
    private Long shiftId;
    private Long attFileId;
    private Long attFileBoId;
    private Long attFileTimeZoneId;
    private String week;
    private Long dateTypeId;
    private boolean offShift;
    private boolean notPlan;
    private List<MultiCardEntry> entryList;

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAttCard() {
        return attCard;
    }

    public void setAttCard(String attCard) {
        this.attCard = attCard;
    }

    public LocalDate getShiftDate() {
        return shiftDate;
    }

    public void setShiftDate(LocalDate shiftDate) {
        this.shiftDate = shiftDate;
    }

    public Long getShiftId() {
        return shiftId;
    }

    public void setShiftId(Long shiftId) {
        this.shiftId = shiftId;
    }

    public Long getAttFileId() {
        return attFileId;
    }

    public void setAttFileId(Long attFileId) {
        this.attFileId = attFileId;
    }

    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(Long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }

    public Long getAttFileTimeZoneId() {
        return attFileTimeZoneId;
    }

    public void setAttFileTimeZoneId(Long attFileTimeZoneId) {
        this.attFileTimeZoneId = attFileTimeZoneId;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public Long getDateTypeId() {
        return dateTypeId;
    }

    public void setDateTypeId(Long dateTypeId) {
        this.dateTypeId = dateTypeId;
    }

    public boolean isOffShift() {
        return offShift;
    }

    public void setOffShift(boolean offShift) {
        this.offShift = offShift;
    }

    public boolean isNotPlan() {
        return notPlan;
    }

    public void setNotPlan(boolean notPlan) {
        this.notPlan = notPlan;
    }

    public List<MultiCardEntry> getEntryList() {
        return entryList;
    }

    public void setEntryList(List<MultiCardEntry> entryList) {
        this.entryList = entryList;
    }
}
