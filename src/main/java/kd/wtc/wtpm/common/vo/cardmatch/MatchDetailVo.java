/*
 * Records the result for one attendance file as independent mutable properties; no field is
 * derived from another, and each stays null, or false for allNotAccount, until its setter runs.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

import java.util.Date;

import kd.wtc.wtpm.enums.MatchStatusEnum;

/**
 * 单个考勤档案的匹配明细：档案、人员、任务、匹配状态及实际匹配日期范围
 */
public class MatchDetailVo {

    private Long orgId;
    /**
     * attFileId and attFileBoId are stored separately; setting one leaves the other unchanged, so
     * both must be filled when both are read.
     */
    private Long attFileId;
    private Long attFileBoId;
    private Long employeeId;
    /**
     * Task and subtask ids are independent values; either may be null while the other is set.
     */
    private Long taskId;
    private Long subTaskId;
    /**
     * Null until set, so readers see null for a detail whose status was never assigned.
     */
    private MatchStatusEnum matchStatusEnum;
    private boolean allNotAccount;
    /**
     * startDate and endDate are set independently; nothing here keeps startDate on or before
     * endDate.
     */
    private Date startDate;
    private Date endDate;

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getAttFileId() {
        return attFileId;
    }

    public void setAttFileId(Long attFileId) {
        this.attFileId = attFileId;
    }

    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(Long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getSubTaskId() {
        return subTaskId;
    }

    public void setSubTaskId(Long subTaskId) {
        this.subTaskId = subTaskId;
    }

    public MatchStatusEnum getMatchStatusEnum() {
        return matchStatusEnum;
    }

    public void setMatchStatusEnum(MatchStatusEnum matchStatusEnum) {
        this.matchStatusEnum = matchStatusEnum;
    }

    public boolean isAllNotAccount() {
        return allNotAccount;
    }

    public void setAllNotAccount(boolean allNotAccount) {
        this.allNotAccount = allNotAccount;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
