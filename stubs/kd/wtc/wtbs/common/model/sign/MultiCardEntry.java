/* Stand-in for the platform's multi-card entry: a must-sign point, local and UTC, with the punch matched to it (if any). */
package kd.wtc.wtbs.common.model.sign;

import java.time.LocalDate;
import java.time.LocalDateTime;

public class MultiCardEntry {

    private Long employeeId;
    private LocalDate matchDate;
    private Boolean signOn;
    private LocalDateTime mustPoint;
    private LocalDateTime mustPointUtc;
    private long pointDescId;
    private String pointTag;
    private LocalDateTime effectivePoint;
    private LocalDateTime multiPointUtc;
    private Long timeZoneId;
    private Long sourceId;
    private Long deviceId;
    private String accessTag;
    private long signCardId;
    private Long applyReasonId;
    private String presetBiz1;
    private String presetBiz2;

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public LocalDate getMatchDate() {
        return matchDate;
    }

    public void setMatchDate(LocalDate matchDate) {
        this.matchDate = matchDate;
    }

    public Boolean getSignOn() {
        return signOn;
    }

    public void setSignOn(Boolean signOn) {
        this.signOn = signOn;
    }

    public LocalDateTime getMustPoint() {
        return mustPoint;
    }

    public void setMustPoint(LocalDateTime mustPoint) {
        this.mustPoint = mustPoint;
    }

    public LocalDateTime getMustPointUtc() {
        return mustPointUtc;
    }

    public void setMustPointUtc(LocalDateTime mustPointUtc) {
        this.mustPointUtc = mustPointUtc;
    }

    public long getPointDescId() {
        return pointDescId;
    }

    public void setPointDescId(long pointDescId) {
        this.pointDescId = pointDescId;
    }

    public String getPointTag() {
        return pointTag;
    }

    public void setPointTag(String pointTag) {
        this.pointTag = pointTag;
    }

    public LocalDateTime getEffectivePoint() {
        return effectivePoint;
    }

    public void setEffectivePoint(LocalDateTime effectivePoint) {
        this.effectivePoint = effectivePoint;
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

    public String getAccessTag() {
        return accessTag;
    }

    public void setAccessTag(String accessTag) {
        this.accessTag = accessTag;
    }

    public long getSignCardId() {
        return signCardId;
    }

    public void setSignCardId(long signCardId) {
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
