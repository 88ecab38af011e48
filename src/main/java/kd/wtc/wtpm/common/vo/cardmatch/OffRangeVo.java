/*
 * Holds one start/end pair; both ends are null until set, and nothing here enforces that the start
 * comes before the end.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

import java.time.LocalDateTime;

/**
 * 休息班次取卡区间（UTC）
 */
public class OffRangeVo {

    private LocalDateTime rangeStart;
    private LocalDateTime rangeEnd;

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
}
