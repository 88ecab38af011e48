/* Stand-in for the platform's once-card result: one file's single effective punch of one shift day. */
package kd.wtc.wtbs.common.model.sign;

import java.time.LocalDate;
import java.time.LocalDateTime;

public class OnceCard {

    private Long employeeId;
    private Long orgId;
    private String attCard;
    private LocalDate shiftDate;
    private Long shiftId;
    private Long attFileId;
    private Long attFileBoId;
    private Long attFileTimeZoneId;
    private String onceRange;
    private String week;
    private Long dateTypeId;
    private boolean offShift;
    private boolean notPlan;
    private Long timeZoneId;
    private Long sourceId;
    private Long deviceId;
    private LocalDateTime oncePointUtc;
    private LocalDateTime oncePoint;
    private String accessTag;
    private String pointTag;
    private Long signCardId;
    private Long applyReasonId;
    private String presetBiz1;
    private String presetBiz2;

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

    public String getOnceRange() {
        return onceRange;
    }

    public void setOnceRange(String onceRange) {
        this.onceRange = onceRange;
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

    public Long getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(Long timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public LocalDateTime getOncePointUtc() {
        return oncePointUtc;
    }

    public void setOncePointUtc(LocalDateTime oncePointUtc) {
        this.oncePointUtc = oncePointUtc;
    }

    public LocalDateTime getOncePoint() {
        return oncePoint;
    }

    public void setOncePoint(LocalDateTime oncePoint) {
        this.oncePoint = oncePoint;
    }

    public String getAccessTag() {
        return accessTag;
    }

    public void setAccessTag(String accessTag) {
        this.accessTag = accessTag;
    }

    public String getPointTag() {
        return pointTag;
    }

    public void setPointTag(String pointTag) {
        this.pointTag = pointTag;
    }

    public void setSignCardId(Long signCardId) {
        this.signCardId = signCardId;
    }

    public Long getApplyReasonId() {
        return applyReasonId;
    }

    public void setApplyReasonId(Long applyReasonId) {
        this.applyReasonId = applyReasonId;
    }

    public String getPresetBiz1() {
        return presetBiz1;
    }

    public void setPresetBiz1(String presetBiz1) {
        this.presetBiz1 = presetBiz1;
    }

    public String getPresetBiz2() {
        return presetBiz2;
    }

    public void setPresetBiz2(String presetBiz2) {
        this.presetBiz2 = presetBiz2;
    }
}
