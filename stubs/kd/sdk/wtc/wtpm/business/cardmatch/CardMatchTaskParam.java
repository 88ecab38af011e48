/*
 * Stand-in for the platform SDK's order of a card-matching task: the date range, the files (BO ids)
 * or the att org, admin org and employee numbers that narrow it, the attendance org, description,
 * source (task type), creator and extra parameters for the task framework.
 */
package kd.sdk.wtc.wtpm.business.cardmatch;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public class CardMatchTaskParam {

    private long attOrgId;
    private Date startDate;
    private Date endDate;
    private Set<Long> attFileBoIds;
    private Set<String> attOrgNumberSet;
    private Set<String> adminOrgNumberSet;
    private Set<String> empNumberSet;
    private String taskDesc;
    private String taskType;
    private long creatorId;
    private Map<String, Object> extParams;

    public long getAttOrgId() {
        return attOrgId;
    }

    public void setAttOrgId(long attOrgId) {
        this.attOrgId = attOrgId;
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

    public Set<Long> getAttFileBoIds() {
        return attFileBoIds;
    }

    public void setAttFileBoIds(Set<Long> attFileBoIds) {
        this.attFileBoIds = attFileBoIds;
    }

    public Set<String> getAttOrgNumberSet() {
        return attOrgNumberSet;
    }

    public void setAttOrgNumberSet(Set<String> attOrgNumberSet) {
        this.attOrgNumberSet = attOrgNumberSet;
    }

    public Set<String> getAdminOrgNumberSet() {
        return adminOrgNumberSet;
    }

    public void setAdminOrgNumberSet(Set<String> adminOrgNumberSet) {
        this.adminOrgNumberSet = adminOrgNumberSet;
    }

    public Set<String> getEmpNumberSet() {
        return empNumberSet;
    }

    public void setEmpNumberSet(Set<String> empNumberSet) {
        this.empNumberSet = empNumberSet;
    }

    public String getTaskDesc() {
        return taskDesc;
    }

    public void setTaskDesc(String taskDesc) {
        this.taskDesc = taskDesc;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public Map<String, Object> getExtParams() {
        return extParams;
    }

    @Override
    public String toString() {
        return "CardMatchTaskParam{attOrgId=" + attOrgId + ", startDate=" + startDate + ", endDate=" + endDate + ", attFileBoIds="
                + attFileBoIds + ", attOrgNumberSet=" + attOrgNumberSet + ", adminOrgNumberSet=" + adminOrgNumberSet
                + ", empNumberSet=" + empNumberSet + ", taskDesc=" + taskDesc + ", taskType=" + taskType + ", creatorId=" + creatorId + "}";
    }
}
