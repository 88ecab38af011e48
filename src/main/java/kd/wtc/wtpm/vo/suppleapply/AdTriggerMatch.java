/*
 * Describes one range to card-match after supplements: a date span plus the attendance files and
 * people in it. Both id sets are final and created empty, so callers fill them through the getters
 * and cannot replace them. merged starts false, and the dates stay null until set.
 */
package kd.wtc.wtpm.vo.suppleapply;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * 补签触发的取卡匹配范围：日期范围及其考勤档案、人员
 */
public class AdTriggerMatch {

    private Date startDate;
    private Date endDate;
    private final Set<Long> attFileIds = new HashSet<>(16);
    private final Set<Long> employeeIds = new HashSet<>(16);
    /**
     * 已并入其他范围或已处理
     */
    private boolean merged;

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

    public Set<Long> getAttFileIds() {
        return attFileIds;
    }

    public Set<Long> getEmployeeIds() {
        return employeeIds;
    }

    public boolean isMerged() {
        return merged;
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }
}
