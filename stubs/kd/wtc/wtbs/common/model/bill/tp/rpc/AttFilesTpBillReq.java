/* Stand-in for the platform's request for the trip bills of attendance files (BO ids) over a date range, in a bill state (VALIDATED: audited bills). */
package kd.wtc.wtbs.common.model.bill.tp.rpc;

import java.util.Date;
import java.util.List;

public class AttFilesTpBillReq {

    private List<Long> attFileBoIds;
    private Date startDate;
    private Date endDate;
    private BILL_STATE billStateEnum;

    public List<Long> getAttFileBoIds() {
        return attFileBoIds;
    }

    public void setAttFileBoIds(List<Long> attFileBoIds) {
        this.attFileBoIds = attFileBoIds;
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

    public BILL_STATE getBillStateEnum() {
        return billStateEnum;
    }

    public void setBillStateEnum(BILL_STATE billStateEnum) {
        this.billStateEnum = billStateEnum;
    }

    public enum BILL_STATE {

        VALIDATED("C");

        public final String billStatus;

        BILL_STATE(String billStatus) {
            this.billStatus = billStatus;
        }
    }
}
