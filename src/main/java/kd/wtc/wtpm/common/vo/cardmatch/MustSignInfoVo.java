/*
 * Describes one must-sign point and turns it into take-card windows: absoluteSignUtc is the
 * anchor, and the four scope getters subtract or add minute counts to it. Fields prefixed s apply
 * when signOn is true and those prefixed e otherwise, and getTakeCardRule and getTakeCardSameLen
 * pick between them on that flag. The scope getters unbox Integer fields, so absoluteSignUtc and
 * the matching scope must be set before they are called or a NullPointerException results.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * 应打卡点：日期、本地及UTC时间、时段序号、上/下班卡、取卡方式及前后范围（分钟）、时区、班次打卡点
 */
public class MustSignInfoVo {

    private LocalDate localDate;
    /**
     * Local-time value of the point; the window getters never read it and work only from
     * absoluteSignUtc.
     */
    private LocalDateTime absoluteSign;
    private LocalDateTime absoluteSignUtc;
    private Integer timeSeq;
    /**
     * Boxed flag: null counts as false in the selector getters, so an unset signOn selects the
     * e-prefixed values.
     */
    private Boolean signOn;
    private String sTakeCardRule;
    private String sTakeCardSameLen;
    private Integer sBeforeScope;
    private Integer sAfterScope;
    private String eTakeCardRule;
    private String eTakeCardSameLen;
    private Integer eBeforeScope;
    private Integer eAfterScope;
    /**
     * Stored alongside timeZoneId; nothing here derives absoluteSignUtc from absoluteSign with it,
     * so the caller keeps the three consistent.
     */
    private int timeDiff;
    private Long timeZoneId;
    private Long shiftParPointId;

    public void setLocalDate(LocalDate localDate) {
        this.localDate = localDate;
    }

    public LocalDateTime getAbsoluteSign() {
        return absoluteSign;
    }

    public void setAbsoluteSign(LocalDateTime absoluteSign) {
        this.absoluteSign = absoluteSign;
    }

    public LocalDateTime getAbsoluteSignUtc() {
        return absoluteSignUtc;
    }

    public void setAbsoluteSignUtc(LocalDateTime absoluteSignUtc) {
        this.absoluteSignUtc = absoluteSignUtc;
    }

    public void setTimeSeq(Integer timeSeq) {
        this.timeSeq = timeSeq;
    }

    public Boolean getSignOn() {
        return signOn;
    }

    public void setSignOn(Boolean signOn) {
        this.signOn = signOn;
    }

    public String getsTakeCardRule() {
        return sTakeCardRule;
    }

    public void setsTakeCardRule(String sTakeCardRule) {
        this.sTakeCardRule = sTakeCardRule;
    }

    public void setsTakeCardSameLen(String sTakeCardSameLen) {
        this.sTakeCardSameLen = sTakeCardSameLen;
    }

    public Integer getsBeforeScope() {
        return sBeforeScope;
    }

    public void setsBeforeScope(Integer sBeforeScope) {
        this.sBeforeScope = sBeforeScope;
    }

    public Integer getsAfterScope() {
        return sAfterScope;
    }

    public void setsAfterScope(Integer sAfterScope) {
        this.sAfterScope = sAfterScope;
    }

    public String geteTakeCardRule() {
        return eTakeCardRule;
    }

    public void seteTakeCardRule(String eTakeCardRule) {
        this.eTakeCardRule = eTakeCardRule;
    }

    public void seteTakeCardSameLen(String eTakeCardSameLen) {
        this.eTakeCardSameLen = eTakeCardSameLen;
    }

    public Integer geteBeforeScope() {
        return eBeforeScope;
    }

    public void seteBeforeScope(Integer eBeforeScope) {
        this.eBeforeScope = eBeforeScope;
    }

    public Integer geteAfterScope() {
        return eAfterScope;
    }

    public void seteAfterScope(Integer eAfterScope) {
        this.eAfterScope = eAfterScope;
    }

    public int getTimeDiff() {
        return timeDiff;
    }

    public void setTimeDiff(int timeDiff) {
        this.timeDiff = timeDiff;
    }

    public Long getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(Long timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public Long getShiftParPointId() {
        return shiftParPointId;
    }

    public void setShiftParPointId(Long shiftParPointId) {
        this.shiftParPointId = shiftParPointId;
    }

    /**
     * 当前卡点的取卡方式：上班卡取上班规则，下班卡取下班规则
     */
    public String getTakeCardRule() {
        return Boolean.TRUE.equals(signOn) ? sTakeCardRule : eTakeCardRule;
    }

    public String getTakeCardSameLen() {
        // Same selection as getTakeCardRule, applied to the same-length setting; a null signOn
        // yields eTakeCardSameLen.
        return Boolean.TRUE.equals(signOn) ? sTakeCardSameLen : eTakeCardSameLen;
    }

    /**
     * 上班卡取卡范围开始（UTC）：应打卡点前sBeforeScope分钟
     */
    public LocalDateTime getStartBeforeScope() {
        // Example: absoluteSignUtc 09:00 with sBeforeScope 30 gives 08:30; a negative scope moves
        // the start after the point.
        return absoluteSignUtc.minusMinutes(sBeforeScope);
    }

    /**
     * 上班卡取卡范围结束（UTC）：应打卡点后sAfterScope分钟
     */
    public LocalDateTime getStartAfterScope() {
        // With the same 09:00 point and sAfterScope 45 the window ends at 09:45; a new
        // LocalDateTime is returned and the field is unchanged.
        return absoluteSignUtc.plusMinutes(sAfterScope);
    }

    /**
     * 下班卡取卡范围开始（UTC）：应打卡点前eBeforeScope分钟
     */
    public LocalDateTime getEndBeforeScope() {
        // Same arithmetic with eBeforeScope: 18:00 and 15 give 17:45; these getters ignore signOn,
        // so callers choose the start or end pair themselves.
        return absoluteSignUtc.minusMinutes(eBeforeScope);
    }

    /**
     * 下班卡取卡范围结束（UTC）：应打卡点后eAfterScope分钟
     */
    public LocalDateTime getEndAfterScope() {
        return absoluteSignUtc.plusMinutes(eAfterScope);
    }
}
