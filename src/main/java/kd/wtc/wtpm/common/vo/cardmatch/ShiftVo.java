/*
 * Collects the boundaries a caller needs when deciding which cards belong to one shift, next to
 * values taken from the shifts on either side. It only stores values; callers compute and compare
 * them. Two boolean flags start true, and the continue flags are boxed so they stay null until a
 * setter runs.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import kd.wtc.wtbs.common.model.sign.TakeCardRule;

/**
 * 匹配时的班次边界（UTC）：本班首末应打卡点、前后班次的应打卡点与实际打卡点、加班起止、核心时间偏移、是否连续卡
 */
public class ShiftVo {

    private LocalDateTime mustSignFirst;
    private LocalDateTime mustSignLast;
    private LocalDateTime preMustSignLast;
    private LocalDateTime preActualSignLast;
    /**
     * Defaults to true rather than false, so a caller that never sets it reads true from
     * isPreActualSignLastOff.
     */
    private boolean preActualSignLastOff = true;
    private LocalDateTime nextMustSignFirst;
    private LocalDateTime nextActualSignFirst;
    /**
     * Likewise defaults to true until setNextActualSignFirstOn changes it.
     */
    private boolean nextActualSignFirstOn = true;
    private LocalDateTime otStartFirst;
    private LocalDateTime otEndLast;
    /**
     * Core start and end offsets kept as BigDecimal, so fractional values survive without
     * rounding; both are null until set.
     */
    private BigDecimal coreStartRange;
    private BigDecimal coreEndRange;
    /**
     * Rule object stored by reference alongside the boundaries; null until set.
     */
    private TakeCardRule takeCardRule;
    /**
     * Boxed Booleans that read null until set, so a caller must tell undecided (null) apart from
     * false; once set they cannot return to null because the setters take primitive boolean.
     */
    private Boolean continuePre;
    private Boolean continueNext;

    public LocalDateTime getMustSignFirst() {
        return mustSignFirst;
    }

    public void setMustSignFirst(LocalDateTime mustSignFirst) {
        this.mustSignFirst = mustSignFirst;
    }

    public LocalDateTime getMustSignLast() {
        return mustSignLast;
    }

    public void setMustSignLast(LocalDateTime mustSignLast) {
        this.mustSignLast = mustSignLast;
    }

    public LocalDateTime getPreMustSignLast() {
        return preMustSignLast;
    }

    public void setPreMustSignLast(LocalDateTime preMustSignLast) {
        this.preMustSignLast = preMustSignLast;
    }

    public LocalDateTime getPreActualSignLast() {
        return preActualSignLast;
    }

    public void setPreActualSignLast(LocalDateTime preActualSignLast) {
        this.preActualSignLast = preActualSignLast;
    }

    public boolean isPreActualSignLastOff() {
        return preActualSignLastOff;
    }

    public void setPreActualSignLastOff(boolean preActualSignLastOff) {
        this.preActualSignLastOff = preActualSignLastOff;
    }

    public LocalDateTime getNextMustSignFirst() {
        return nextMustSignFirst;
    }

    public void setNextMustSignFirst(LocalDateTime nextMustSignFirst) {
        this.nextMustSignFirst = nextMustSignFirst;
    }

    public LocalDateTime getNextActualSignFirst() {
        return nextActualSignFirst;
    }

    public void setNextActualSignFirst(LocalDateTime nextActualSignFirst) {
        this.nextActualSignFirst = nextActualSignFirst;
    }

    public void setNextActualSignFirstOn(boolean nextActualSignFirstOn) {
        this.nextActualSignFirstOn = nextActualSignFirstOn;
    }

    public LocalDateTime getOtStartFirst() {
        return otStartFirst;
    }

    public void setOtStartFirst(LocalDateTime otStartFirst) {
        this.otStartFirst = otStartFirst;
    }

    public LocalDateTime getOtEndLast() {
        return otEndLast;
    }

    public void setOtEndLast(LocalDateTime otEndLast) {
        this.otEndLast = otEndLast;
    }

    public BigDecimal getCoreStartRange() {
        return coreStartRange;
    }

    public void setCoreStartRange(BigDecimal coreStartRange) {
        this.coreStartRange = coreStartRange;
    }

    public BigDecimal getCoreEndRange() {
        return coreEndRange;
    }

    public void setCoreEndRange(BigDecimal coreEndRange) {
        this.coreEndRange = coreEndRange;
    }

    public TakeCardRule getTakeCardRule() {
        return takeCardRule;
    }

    public void setTakeCardRule(TakeCardRule takeCardRule) {
        this.takeCardRule = takeCardRule;
    }

    /**
     * May return null; unboxing it into a boolean before setContinuePre has run throws
     * NullPointerException.
     */
    public Boolean getContinuePre() {
        return continuePre;
    }

    public Boolean getContinueNext() {
        return continueNext;
    }

    /**
     * Takes a primitive, so the stored value is TRUE or FALSE after this call.
     */
    public void setContinuePre(boolean continuePre) {
        this.continuePre = continuePre;
    }

    public void setContinueNext(boolean continueNext) {
        this.continueNext = continueNext;
    }
}
