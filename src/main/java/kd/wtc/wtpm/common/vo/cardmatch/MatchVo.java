/*
 * Plain holder that a matching run fills for one employee-day and then reads back; it computes
 * nothing itself. Every field goes through plain accessors with no validation, copying or
 * cross-field checks, so pairs such as matchDate and localDate, or shift and shiftMustSignList,
 * agree only if the caller sets them consistently. The three int offsets read 0 until set, while
 * every object field stays null until its setter runs. Lists are stored by reference, so changes
 * the caller makes after setting them show through the getters.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;

/**
 * 单人单天的匹配信息：档案、考勤方式、考勤卡、时区（与UTC的小时差，含前后一天）、当天及前后一天的班次和取卡规则、签卡及应打卡点
 */
public class MatchVo {

    private Long employeeId;
    /**
     * Kept separately from localDate; neither setter updates the other.
     */
    private Date matchDate;
    private LocalDate localDate;
    private String week;
    private Long attFileBoId;
    private Long attFileId;
    private Long orgId;
    private String attStatus;
    /**
     * Frozen period bounds, stored as given; nothing here checks that start precedes end or that
     * matchDate falls between them.
     */
    private Date frozenStartDate;
    private Date frozenEndDate;
    private String attMode;
    private String attCardNo;
    private String timeZoneNo;
    private Long timeZoneId;
    /**
     * Offset for the match day as an int; it is 0 both when unset and for a zone at UTC, so a 0
     * cannot tell the two apart.
     */
    private int timeDiff;
    /**
     * Offsets for the previous and next day, held apart from timeDiff so each adjacent day can
     * carry a different value; like timeDiff they read 0 until set.
     */
    private int preTimeDiff;
    private int nextTimeDiff;
    /**
     * Every sign card supplied for matching; null until set, not an empty list.
     */
    private List<SignCard> allSignCards;
    /**
     * Shift of the match day; preShift and nextShift hold the adjacent days' shifts, and any of
     * the three may be null when not set.
     */
    private Shift shift;
    private Shift preShift;
    private Shift nextShift;
    private Long dateTypeId;
    /**
     * Take-card rules for the match day and the days before and after, mirroring the three shift
     * fields; each is null until set.
     */
    private TakeCardRule takeCardRule;
    private TakeCardRule preTakeCardRule;
    private TakeCardRule nextTakeCardRule;
    /**
     * Must-sign points for the day's shift, each a MustSignInfoVo whose scope getters give the UTC
     * take-card window around that point.
     */
    private List<MustSignInfoVo> shiftMustSignList;

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Date getMatchDate() {
        return matchDate;
    }

    public void setMatchDate(Date matchDate) {
        this.matchDate = matchDate;
    }

    public LocalDate getLocalDate() {
        return localDate;
    }

    public void setLocalDate(LocalDate localDate) {
        this.localDate = localDate;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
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

    public String getAttStatus() {
        return attStatus;
    }

    public void setAttStatus(String attStatus) {
        this.attStatus = attStatus;
    }

    public Date getFrozenStartDate() {
        return frozenStartDate;
    }

    public void setFrozenStartDate(Date frozenStartDate) {
        this.frozenStartDate = frozenStartDate;
    }

    public Date getFrozenEndDate() {
        return frozenEndDate;
    }

    public void setFrozenEndDate(Date frozenEndDate) {
        this.frozenEndDate = frozenEndDate;
    }

    public String getAttMode() {
        return attMode;
    }

    public void setAttMode(String attMode) {
        this.attMode = attMode;
    }

    public String getAttCardNo() {
        return attCardNo;
    }

    public void setAttCardNo(String attCardNo) {
        this.attCardNo = attCardNo;
    }

    public void setTimeZoneNo(String timeZoneNo) {
        this.timeZoneNo = timeZoneNo;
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

    public int getPreTimeDiff() {
        return preTimeDiff;
    }

    public void setPreTimeDiff(int preTimeDiff) {
        this.preTimeDiff = preTimeDiff;
    }

    public int getNextTimeDiff() {
        return nextTimeDiff;
    }

    public void setNextTimeDiff(int nextTimeDiff) {
        this.nextTimeDiff = nextTimeDiff;
    }

    public List<SignCard> getAllSignCards() {
        return allSignCards;
    }

    /**
     * Stores the caller's list itself, so later additions by the caller are visible through
     * getAllSignCards.
     */
    public void setAllSignCards(List<SignCard> allSignCards) {
        this.allSignCards = allSignCards;
    }

    public Shift getShift() {
        return shift;
    }

    public void setShift(Shift shift) {
        this.shift = shift;
    }

    public Shift getPreShift() {
        return preShift;
    }

    public void setPreShift(Shift preShift) {
        this.preShift = preShift;
    }

    public Shift getNextShift() {
        return nextShift;
    }

    public void setNextShift(Shift nextShift) {
        this.nextShift = nextShift;
    }

    public Long getDateTypeId() {
        return dateTypeId;
    }

    public void setDateTypeId(Long dateTypeId) {
        this.dateTypeId = dateTypeId;
    }

    public TakeCardRule getTakeCardRule() {
        return takeCardRule;
    }

    public void setTakeCardRule(TakeCardRule takeCardRule) {
        this.takeCardRule = takeCardRule;
    }

    public TakeCardRule getPreTakeCardRule() {
        return preTakeCardRule;
    }

    public void setPreTakeCardRule(TakeCardRule preTakeCardRule) {
        this.preTakeCardRule = preTakeCardRule;
    }

    public TakeCardRule getNextTakeCardRule() {
        return nextTakeCardRule;
    }

    public void setNextTakeCardRule(TakeCardRule nextTakeCardRule) {
        this.nextTakeCardRule = nextTakeCardRule;
    }

    public List<MustSignInfoVo> getShiftMustSignList() {
        return shiftMustSignList;
    }

    public void setShiftMustSignList(List<MustSignInfoVo> shiftMustSignList) {
        this.shiftMustSignList = shiftMustSignList;
    }
}
