/*
 * Accumulates a match task's participants and failures as id sets plus a status and message. The
 * four sets start empty (initial capacity 16) rather than null, and their getters return the live
 * sets, so callers add ids directly and duplicates collapse.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * 匹配任务汇总：参与的档案、人员，失败的档案、人员，执行状态（"ERROR"为失败）及信息
 */
public class TaskSummaryVo {

    private Set<Long> attFileBoIds = new HashSet<>(16);
    private Set<Long> employeeIds = new HashSet<>(16);
    private Set<Long> failAttFileBoIds = new HashSet<>(16);
    private Set<Long> failEmployeeIds = new HashSet<>(16);
    private String status;
    private String message;

    public Set<Long> getAttFileBoIds() {
        return attFileBoIds;
    }

    public void setAttFileBoIds(Set<Long> attFileBoIds) {
        this.attFileBoIds = attFileBoIds;
    }

    public Set<Long> getEmployeeIds() {
        return employeeIds;
    }

    public void setEmployeeIds(Collection<Long> employeeIds) {
        // Copies the input into a new HashSet, so duplicates are dropped and later changes to the
        // argument do not show; a null argument throws NullPointerException.
        this.employeeIds = new HashSet<>(employeeIds);
    }

    public Set<Long> getFailAttFileBoIds() {
        return failAttFileBoIds;
    }

    public Set<Long> getFailEmployeeIds() {
        return failEmployeeIds;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
