/* Stand-in for the platform's request to lay one file's trip bills onto its duty shifts over a date range. */
package kd.wtc.wtbs.common.model.bill.tp;

import java.util.Date;
import java.util.List;

import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;

public class TpBillParseParam {

    private Long attFileBoId;
    private Date startDate;
    private Date endDate;
    private DutyShiftResponse dutyShiftResponse;
    private List<TpBillVo> tpBillVos;

    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(Long attFileBoId) {
        this.attFileBoId = attFileBoId;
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

    public DutyShiftResponse getDutyShiftResponse() {
        return dutyShiftResponse;
    }

    public void setDutyShiftResponse(DutyShiftResponse dutyShiftResponse) {
        this.dutyShiftResponse = dutyShiftResponse;
    }

    public List<TpBillVo> getTpBillVos() {
        return tpBillVos;
    }

    public void setTpBillVos(List<TpBillVo> tpBillVos) {
        this.tpBillVos = tpBillVos;
    }
}
