/* Stand-in for the platform's punch (sign card) model: one raw punch with its local and UTC points and the hour difference of its time zone. */
package kd.wtc.wtbs.common.model.sign;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public class SignCard {

    private Long id;
    private Long employeeId;
    private Long attFileBoId;
    private Long attFileId;
    private Long orgId;
    private String attCard;
    private LocalDateTime signPoint;
    private LocalDateTime signPointUtc;
    private Long timeZoneId;
    private int timeDiff;
    private Long source;
    private Long deviceId;
    private String accessTag;
    private String pointTag;
    private Long applyReasonId;
    private String presetBiz1;
    private String presetBiz2;
    private boolean betweenRestTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(Long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }

    public Long getAttFileId() {
        return attFileId;
    }

    public void setAttFileId(Long attFileId) {
        this.attFileId = attFileId;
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

    public LocalDateTime getSignPoint() {
        return signPoint;
    }

    public void setSignPoint(LocalDateTime signPoint) {
        this.signPoint = signPoint;
    }

    public LocalDateTime getSignPointUtc() {
        return signPointUtc;
    }

    public void setSignPointUtc(LocalDateTime signPointUtc) {
        this.signPointUtc = signPointUtc;
    }

    public Long getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(Long timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public int getTimeDiff() {
        return timeDiff;
    }

    public void setTimeDiff(int timeDiff) {
        this.timeDiff = timeDiff;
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

    public void setPointTag(String pointTag) {
        this.pointTag = pointTag;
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

    public boolean isBetweenRestTime() {
        return betweenRestTime;
    }

    public void setBetweenRestTime(boolean betweenRestTime) {
        this.betweenRestTime = betweenRestTime;
    }

    /**
     * The local point as a date in the JVM time zone.
     */
    public Date getSignDateTime() {
        return signPoint == null ? null : Date.from(signPoint.atZone(ZoneId.systemDefault()).toInstant());
    }

    public Date getSignDateTimeUtc() {
        return signPointUtc == null ? null : Date.from(signPointUtc.atZone(ZoneId.systemDefault()).toInstant());
    }
}
