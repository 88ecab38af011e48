/* Stand-in for the platform's result of a sub-task: its status, times and the counts of files and persons by outcome. */
package kd.wtc.wtbs.business.caltask.common;

import java.util.Date;

import kd.wtc.wtbs.business.task.common.WTCSubTaskStatus;

public class WTCCalSubTaskEntity {

    private Long id;
    private Long taskId;
    private Date startDate;
    private Date endDate;
    private Date refreshTime;
    private WTCSubTaskStatus subTaskStatus;
    private int totalAttFile;
    private int runAttFile;
    private int succeedAttFile;
    private int failedAttFile;
    private int notRunAttFile;
    private int totalAttPerson;
    private int runAttPerson;
    private int succeedAttPerson;
    private int failedAttPerson;
    private int notRunAttPerson;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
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

    public void setRefreshTime(Date refreshTime) {
        this.refreshTime = refreshTime;
    }

    public WTCSubTaskStatus getSubTaskStatus() {
        return subTaskStatus;
    }

    public void setSubTaskStatus(WTCSubTaskStatus subTaskStatus) {
        this.subTaskStatus = subTaskStatus;
    }

    public int getTotalAttFile() {
        return totalAttFile;
    }

    public void setTotalAttFile(int totalAttFile) {
        this.totalAttFile = totalAttFile;
    }

    public void setRunAttFile(int runAttFile) {
        this.runAttFile = runAttFile;
    }

    public int getSucceedAttFile() {
        return succeedAttFile;
    }

    public void setSucceedAttFile(int succeedAttFile) {
        this.succeedAttFile = succeedAttFile;
    }

    public int getFailedAttFile() {
        return failedAttFile;
    }

    public void setFailedAttFile(int failedAttFile) {
        this.failedAttFile = failedAttFile;
    }

    public int getNotRunAttFile() {
        return notRunAttFile;
    }

    public void setNotRunAttFile(int notRunAttFile) {
        this.notRunAttFile = notRunAttFile;
    }

    public int getTotalAttPerson() {
        return totalAttPerson;
    }

    public void setTotalAttPerson(int totalAttPerson) {
        this.totalAttPerson = totalAttPerson;
    }

    public void setRunAttPerson(int runAttPerson) {
        this.runAttPerson = runAttPerson;
    }

    public int getSucceedAttPerson() {
        return succeedAttPerson;
    }

    public void setSucceedAttPerson(int succeedAttPerson) {
        this.succeedAttPerson = succeedAttPerson;
    }

    public int getFailedAttPerson() {
        return failedAttPerson;
    }

    public void setFailedAttPerson(int failedAttPerson) {
        this.failedAttPerson = failedAttPerson;
    }

    public int getNotRunAttPerson() {
        return notRunAttPerson;
    }

    public void setNotRunAttPerson(int notRunAttPerson) {
        this.notRunAttPerson = notRunAttPerson;
    }
}
