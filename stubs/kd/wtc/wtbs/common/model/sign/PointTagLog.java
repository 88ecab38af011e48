/* Stand-in for the platform's manual point-tag log: a punch tagged by hand to the start or end of a shift day. */
package kd.wtc.wtbs.common.model.sign;

import java.time.LocalDate;
import java.time.LocalDateTime;

public class PointTagLog {

    private Long employeeId;
    private LocalDate vestingDate;
    private LocalDateTime multiPoint;
    private LocalDateTime multiPointUtc;
    private Long timeZoneId;
    private String workTag;
    private Long source;
    private Long deviceId;
    private String accessTag;
    private String pointTag;
    private Long applyReasonId;

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public LocalDate getVestingDate() {
        return vestingDate;
    }

    public void setVestingDate(LocalDate vestingDate) {
        this.vestingDate = vestingDate;
    }

    public LocalDateTime getMultiPoint() {
        return multiPoint;
    }

    public void setMultiPoint(LocalDateTime multiPoint) {
        this.multiPoint = multiPoint;
    }

    public LocalDateTime getMultiPointUtc() {
        return multiPointUtc;
    }

    public void setMultiPointUtc(LocalDateTime multiPointUtc) {
        this.multiPointUtc = multiPointUtc;
    }

    public Long getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(Long timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public String getWorkTag() {
        return workTag;
    }

    public void setWorkTag(String workTag) {
        this.workTag = workTag;
    }

    public Long getSource() {
        return source;
    }

    public void setSource(Long source) {
        this.source = source;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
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

    public Long getApplyReasonId() {
        return applyReasonId;
    }

    public void setApplyReasonId(Long applyReasonId) {
        this.applyReasonId = applyReasonId;
    }
}
