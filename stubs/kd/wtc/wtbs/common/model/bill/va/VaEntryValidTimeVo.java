/* Stand-in for the platform's valid time of a leave bill entry on one shift day: the part of the entry inside the day's shift, local time. */
package kd.wtc.wtbs.common.model.bill.va;

import java.util.Date;

import kd.wtc.wtbs.common.model.evaluation.ShiftParseVo;

public class VaEntryValidTimeVo {

    private Date startDateTime;
    private Date endDateTime;
    private boolean offNonPlan;
    private ShiftParseVo shiftParseVo;

    public Date getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    public boolean getOffNonPlan() {
        return offNonPlan;
    }

    public void setOffNonPlan(boolean offNonPlan) {
        this.offNonPlan = offNonPlan;
    }

    public void setShiftParseVo(ShiftParseVo shiftParseVo) {
        this.shiftParseVo = shiftParseVo;
    }
}
