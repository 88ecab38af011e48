/*
 * Holds one card-match exception log entry as mutable properties with no logic; the fields start
 * null, or 0 and false for the primitive ones, until their setters run.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

import java.util.Date;

/**
 * 匹配异常日志：任务、档案（attFileId存档案boid）、日期、组织、描述、类型（1为人员组织关系日志）、是否因不计算产生
 */
public class ExLogVo {

    private Long matchTaskId;
    private Long attFileId;
    private Date matchDate;
    private Long orgId;
    private String desc;
    /**
     * A primitive int: an entry whose type was never set reads 0, which differs from the
     * person-organization value 1.
     */
    private int type;
    /**
     * A primitive flag, false unless set explicitly.
     */
    private boolean causeByNotAccount;

    public Long getMatchTaskId() {
        return matchTaskId;
    }

    public void setMatchTaskId(Long matchTaskId) {
        this.matchTaskId = matchTaskId;
    }

    public Long getAttFileId() {
        return attFileId;
    }

    public void setAttFileId(Long attFileId) {
        this.attFileId = attFileId;
    }

    public Date getMatchDate() {
        return matchDate;
    }

    public void setMatchDate(Date matchDate) {
        this.matchDate = matchDate;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isCauseByNotAccount() {
        return causeByNotAccount;
    }

    public void setCauseByNotAccount(boolean causeByNotAccount) {
        this.causeByNotAccount = causeByNotAccount;
    }
}
