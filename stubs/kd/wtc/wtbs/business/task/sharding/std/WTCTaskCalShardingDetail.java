/* Stand-in for the platform's sharding detail: one attendance file (version and BO) of an employee in a sub-task. */
package kd.wtc.wtbs.business.task.sharding.std;

public class WTCTaskCalShardingDetail {

    private final Long employeeId;
    private final Long attFileId;
    private final Long attFileBoId;

    public WTCTaskCalShardingDetail(Long employeeId, Long attFileId, Long attFileBoId) {
        this.employeeId = employeeId;
        this.attFileId = attFileId;
        this.attFileBoId = attFileBoId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public Long getAttFileId() {
        return attFileId;
    }

    public Long getAttFileBoId() {
        return attFileBoId;
    }
}
