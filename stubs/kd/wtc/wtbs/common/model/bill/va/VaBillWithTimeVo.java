/* Stand-in for the platform's leave bill laid onto shifts: the bill's ids and its entries with their valid times. */
package kd.wtc.wtbs.common.model.bill.va;

import java.util.ArrayList;
import java.util.List;

public class VaBillWithTimeVo {

    private long id;
    private String billNo;
    private long employeeId;
    private long attFileBoId;
    private long attFileVid;
    private long parentId;
    private List<VaBillEntryEntityValidVo> entryEntities = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(long employeeId) {
        this.employeeId = employeeId;
    }

    public long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }

    public long getAttFileVid() {
        return attFileVid;
    }

    public void setAttFileVid(long attFileVid) {
        this.attFileVid = attFileVid;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public List<VaBillEntryEntityValidVo> getEntryEntities() {
        return entryEntities;
    }
}
