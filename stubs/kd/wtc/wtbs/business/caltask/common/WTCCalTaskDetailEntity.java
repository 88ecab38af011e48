/* Stand-in for the platform's result of one attendance file in a sub-task: ids, the dates really calculated and the detail state. */
package kd.wtc.wtbs.business.caltask.common;

import java.util.Date;

import kd.wtc.wtbs.business.task.common.WTCTaskDetailStatus;

public class WTCCalTaskDetailEntity {

    private Long taskId;
    private Long subTaskId;
    private Long employeeId;
    private Long attFileId;
    private Long attFileBoId;
    private Date realCalStartDate;
    private Date realCalEndDate;
    private WTCTaskDetailStatus taskDetailState;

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

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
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

    public Date getRealCalStartDate() {
        return realCalStartDate;
    }

    public void setRealCalStartDate(Date realCalStartDate) {
        this.realCalStartDate = realCalStartDate;
    }

    public Date getRealCalEndDate() {
        return realCalEndDate;
    }

    public void setRealCalEndDate(Date realCalEndDate) {
        this.realCalEndDate = realCalEndDate;
    }

    public WTCTaskDetailStatus getTaskDetailState() {
        return taskDetailState;
    }

    public void setTaskDetailState(WTCTaskDetailStatus taskDetailState) {
        this.taskDetailState = taskDetailState;
    }
}
