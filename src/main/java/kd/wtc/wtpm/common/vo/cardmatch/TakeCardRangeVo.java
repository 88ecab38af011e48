/*
 * Holds the current take-card window next to the previous and next windows and an out-of-range
 * window, so one object carries a point's range and its neighbours. Values are stored as given
 * with no check that a start precedes its end or that windows do not overlap; each is null until
 * set.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

import java.time.LocalDateTime;

/**
 * 取卡区间（UTC）：当前区间、前一区间、区间外范围及后一区间
 */
public class TakeCardRangeVo {

    private LocalDateTime rangeStart;
    private LocalDateTime rangeEnd;
    /**
     * Previous window bounds; both null when not set.
     */
    private LocalDateTime preRangeStart;
    private LocalDateTime preRangeEnd;
    /**
     * The out-of-range pair is set separately from the current range; nothing here derives it from
     * rangeStart or rangeEnd.
     */
    private LocalDateTime rangeOutStart;
    private LocalDateTime rangeOutEnd;
    private LocalDateTime nextRangeStart;
    private LocalDateTime nextRangeEnd;

    public LocalDateTime getRangeStart() {
        return rangeStart;
    }

    public void setRangeStart(LocalDateTime rangeStart) {
        this.rangeStart = rangeStart;
    }

    public LocalDateTime getRangeEnd() {
        return rangeEnd;
    }

    public void setRangeEnd(LocalDateTime rangeEnd) {
        this.rangeEnd = rangeEnd;
    }

    public LocalDateTime getPreRangeStart() {
        return preRangeStart;
    }

    public void setPreRangeStart(LocalDateTime preRangeStart) {
        this.preRangeStart = preRangeStart;
    }

    public void setPreRangeEnd(LocalDateTime preRangeEnd) {
        this.preRangeEnd = preRangeEnd;
    }

    public void setRangeOutStart(LocalDateTime rangeOutStart) {
        this.rangeOutStart = rangeOutStart;
    }

    public void setRangeOutEnd(LocalDateTime rangeOutEnd) {
        this.rangeOutEnd = rangeOutEnd;
    }

    public LocalDateTime getNextRangeStart() {
        return nextRangeStart;
    }

    public void setNextRangeStart(LocalDateTime nextRangeStart) {
        this.nextRangeStart = nextRangeStart;
    }

    public LocalDateTime getNextRangeEnd() {
        return nextRangeEnd;
    }

    public void setNextRangeEnd(LocalDateTime nextRangeEnd) {
        this.nextRangeEnd = nextRangeEnd;
    }
}
