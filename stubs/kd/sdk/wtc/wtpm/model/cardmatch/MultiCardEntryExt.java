/* Stand-in for the platform SDK's multi-card entry an after-match plugin hands back; extFieldMap holds extra entry fields by name. */
package kd.sdk.wtc.wtpm.model.cardmatch;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

public class MultiCardEntryExt {

    private Long employeeId;
    private LocalDateTime mustPoint;
    private LocalDateTime mustPointUtc;
    private Long pointDescId;
    private String pointTag;
    private LocalDateTime effectivePoint;
    private LocalDateTime multiPointUtc;
    private Long timeZoneId;
    private Long sourceId;
    private Long deviceId;
    private String accessTag;
    private Long applyReasonId;
    private String presetBiz1;
    private String presetBiz2;
    private Map<String, Object> extFieldMap = new HashMap<>();

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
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

    public Long getPointDescId() {
        return pointDescId;
    }

    public void setPointDescId(Long pointDescId) {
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

    public Map<String, Object> getExtFieldMap() {
        return extFieldMap;
    }
}
