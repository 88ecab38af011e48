/* Stand-in for the platform's check-card entry: one punch in a rest period. */
package kd.wtc.wtbs.common.model.sign;

import java.time.LocalDateTime;

public class CheckCardEntry {

    private LocalDateTime checkPoint;
    private LocalDateTime checkPointUtc;
    private Long timeZoneId;
    private Long source;
    private Long deviceId;
    private Long pointDesc;
    private String accessTag;
    private String pointTag;
    private Long signCardId;
    private String presetBiz1;
    private String presetBiz2;

    public LocalDateTime getCheckPoint() {
        return checkPoint;
    }

    public void setCheckPoint(LocalDateTime checkPoint) {
        this.checkPoint = checkPoint;
    }

    public LocalDateTime getCheckPointUtc() {
        return checkPointUtc;
    }

    public void setCheckPointUtc(LocalDateTime checkPointUtc) {
        this.checkPointUtc = checkPointUtc;
    }

    public Long getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(Long timeZoneId) {
        this.timeZoneId = timeZoneId;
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

    public Long getPointDesc() {
        return pointDesc;
    }

    public void setPointDesc(Long pointDesc) {
        this.pointDesc = pointDesc;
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
