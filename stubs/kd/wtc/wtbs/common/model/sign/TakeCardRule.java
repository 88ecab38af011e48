/* Stand-in for the platform's take-card rule model (one rule version): its flags, off-shift range (seconds of day), delay ranges (minutes) and time sequences; id is the rule's BO id. */
package kd.wtc.wtbs.common.model.sign;

import java.util.List;

public class TakeCardRule {

    private Long id;
    private long configId;
    private boolean offShift;
    private String offShiftTaskCardMode;
    private boolean continueCard;
    private boolean overtimeTakeCardMode;
    private boolean cardShare;
    private String offRefDayStart;
    private Integer offShiftStart;
    private String offRefDayEnd;
    private Integer offShiftEnd;
    private boolean vaApplyTakeCard;
    private boolean intersectionRule;
    private boolean tpApplyTakeCard;
    private Integer otDelayRange;
    private Integer vaDelayRange;
    private Integer tpDelayRange;
    private boolean restCardShare;
    private boolean innerIntersectionRule;
    private List<TimeSeq> timeSeqList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setConfigId(long configId) {
        this.configId = configId;
    }

    public void setOffShift(boolean offShift) {
        this.offShift = offShift;
    }

    public void setOffShiftTaskCardMode(String offShiftTaskCardMode) {
        this.offShiftTaskCardMode = offShiftTaskCardMode;
    }

    public boolean isContinueCard() {
        return continueCard;
    }

    public void setContinueCard(boolean continueCard) {
        this.continueCard = continueCard;
    }

    public boolean isOvertimeTakeCardMode() {
        return overtimeTakeCardMode;
    }

    public void setOvertimeTakeCardMode(boolean overtimeTakeCardMode) {
        this.overtimeTakeCardMode = overtimeTakeCardMode;
    }

    public boolean isCardShare() {
        return cardShare;
    }

    public void setCardShare(boolean cardShare) {
        this.cardShare = cardShare;
    }

    public String getOffRefDayStart() {
        return offRefDayStart;
    }

    public void setOffRefDayStart(String offRefDayStart) {
        this.offRefDayStart = offRefDayStart;
    }

    public Integer getOffShiftStart() {
        return offShiftStart;
    }

    public void setOffShiftStart(Integer offShiftStart) {
        this.offShiftStart = offShiftStart;
    }

    public String getOffRefDayEnd() {
        return offRefDayEnd;
    }

    public void setOffRefDayEnd(String offRefDayEnd) {
        this.offRefDayEnd = offRefDayEnd;
    }

    public Integer getOffShiftEnd() {
        return offShiftEnd;
    }

    public void setOffShiftEnd(Integer offShiftEnd) {
        this.offShiftEnd = offShiftEnd;
    }

    public boolean isVaApplyTakeCard() {
        return vaApplyTakeCard;
    }

    public void setVaApplyTakeCard(boolean vaApplyTakeCard) {
        this.vaApplyTakeCard = vaApplyTakeCard;
    }

    public boolean isIntersectionRule() {
        return intersectionRule;
    }

    public void setIntersectionRule(boolean intersectionRule) {
        this.intersectionRule = intersectionRule;
    }

    public boolean isTpApplyTakeCard() {
        return tpApplyTakeCard;
    }

    public void setTpApplyTakeCard(boolean tpApplyTakeCard) {
        this.tpApplyTakeCard = tpApplyTakeCard;
    }

    public Integer getOtDelayRange() {
        return otDelayRange;
    }

    public void setOtDelayRange(Integer otDelayRange) {
        this.otDelayRange = otDelayRange;
    }

    public Integer getVaDelayRange() {
        return vaDelayRange;
    }

    public void setVaDelayRange(Integer vaDelayRange) {
        this.vaDelayRange = vaDelayRange;
    }

    public Integer getTpDelayRange() {
        return tpDelayRange;
    }

    public void setTpDelayRange(Integer tpDelayRange) {
        this.tpDelayRange = tpDelayRange;
    }

    public boolean isRestCardShare() {
        return restCardShare;
    }

    public void setRestCardShare(boolean restCardShare) {
        this.restCardShare = restCardShare;
    }

    public boolean isInnerIntersectionRule() {
        return innerIntersectionRule;
    }

    public void setInnerIntersectionRule(boolean innerIntersectionRule) {
        this.innerIntersectionRule = innerIntersectionRule;
    }

    public List<TimeSeq> getTimeSeqList() {
        return timeSeqList;
    }

    public void setTimeSeqList(List<TimeSeq> timeSeqList) {
        this.timeSeqList = timeSeqList;
    }
}
