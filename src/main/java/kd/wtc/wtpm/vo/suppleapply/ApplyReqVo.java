/*
 * A plain holder for the request of a batch apply task, filled from the task form's custom
 * parameters and read back through getters. Absent long values read as 0 and absent strings as
 * null. Under the dataChanged rule, any value other than "1", null included, means the person
 * range is not recalculated.
 */
package kd.wtc.wtpm.vo.suppleapply;

/**
 * 批量申请任务请求参数，由任务表单的自定义参数转换而来
 */
public class ApplyReqVo {

    /**
     * billId, org and taskId are primitives, so 0 stands for "not given" rather than null.
     */
    private long billId;
    private String billNo;
    private long org;
    /**
     * 任务类别：wtpm_supsign 批量补签，wtpm_signcard 签卡申请
     */
    private String taskCategory;
    /**
     * 为"1"时从单据重新计算人员范围
     */
    private String dataChanged;
    /**
     * opType and version are passed through as free strings with no checks here.
     */
    private String opType;
    private long taskId;
    private String version;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public String getTaskCategory() {
        return taskCategory;
    }

    public void setTaskCategory(String taskCategory) {
        this.taskCategory = taskCategory;
    }

    public String getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(String dataChanged) {
        this.dataChanged = dataChanged;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
