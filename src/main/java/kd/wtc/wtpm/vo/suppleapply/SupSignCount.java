/*
 * One row of used supplement counts, keyed by attendance file boid, reason id and sign date. count
 * is a primitive that starts at 0 and must be set by the caller. The boxed keys stay null until
 * set, so a row with no reason shows applyReason as null.
 */
package kd.wtc.wtpm.vo.suppleapply;

import java.util.Date;

/**
 * 补签已用次数统计：一条补签记录或打卡记录计一次
 */
public class SupSignCount {

    private Long attFileId;
    private Long applyReason;
    private Date signDate;
    private int count;

    public Long getAttFileId() {
        return attFileId;
    }

    public void setAttFileId(Long attFileId) {
        this.attFileId = attFileId;
    }

    public Long getApplyReason() {
        return applyReason;
    }

    public void setApplyReason(Long applyReason) {
        this.applyReason = applyReason;
    }

    public Date getSignDate() {
        return signDate;
    }

    public void setSignDate(Date signDate) {
        this.signDate = signDate;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
