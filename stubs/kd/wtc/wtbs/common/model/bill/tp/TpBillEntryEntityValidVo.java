/* Stand-in for the platform's trip bill entry laid onto shifts: the entry's fields and its valid times (under the name the leave entry uses). */
package kd.wtc.wtbs.common.model.bill.tp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TpBillEntryEntityValidVo {

    private long id;
    private long tpTypeId;
    private int rowIndex;
    private int rowCount;
    private long attFileBoid;
    private String billNo;
    private String startMethod;
    private String endMethod;
    private Date startDate;
    private Date endDate;
    private Date ownDate;
    private List<TpEntryValidTimeVo> vaEntryValidTimeVoList = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTpTypeId() {
        return tpTypeId;
    }

    public void setTpTypeId(long tpTypeId) {
        this.tpTypeId = tpTypeId;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public long getAttFileBoid() {
        return attFileBoid;
    }

    public void setAttFileBoid(long attFileBoid) {
        this.attFileBoid = attFileBoid;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getStartMethod() {
        return startMethod;
    }

    public void setStartMethod(String startMethod) {
        this.startMethod = startMethod;
    }

    public String getEndMethod() {
        return endMethod;
    }

    public void setEndMethod(String endMethod) {
        this.endMethod = endMethod;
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

    public Date getOwnDate() {
        return ownDate;
    }

    public void setOwnDate(Date ownDate) {
        this.ownDate = ownDate;
    }

    public List<TpEntryValidTimeVo> getVaEntryValidTimeVoList() {
        return vaEntryValidTimeVoList;
    }
}
