/*
 * Pairs an int offset with a zone id; timeDiff reads 0 and timeZoneId null until set, so 0 does
 * not prove a zone was resolved.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

/**
 * 时区信息：与UTC的小时差及时区id
 */
public class TimeZoneVo {

    private int timeDiff;
    private Long timeZoneId;

    public int getTimeDiff() {
        return timeDiff;
    }

    public void setTimeDiff(int timeDiff) {
        this.timeDiff = timeDiff;
    }

    public void setTimeZoneId(Long timeZoneId) {
        this.timeZoneId = timeZoneId;
    }
}
