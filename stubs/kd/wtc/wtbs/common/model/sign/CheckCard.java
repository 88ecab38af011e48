/* Stand-in for the platform's check-card result: one file's punches in the rest periods of one shift day. */
package kd.wtc.wtbs.common.model.sign;

import java.time.LocalDate;
import java.util.List;

public class CheckCard {

    private Long employeeId;
    private Long orgId;
    private String attCard;
    private LocalDate shiftDate;
    private Long shiftId;
    private Long attFileId;
    private Long attFileBoId;
    private String week;
    private Long dateTypeId;
    private List<CheckCardEntry> entryList;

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

    public List<CheckCardEntry> getEntryList() {
        return entryList;
    }

    public void setEntryList(List<CheckCardEntry> entryList) {
        this.entryList = entryList;
    }
}
