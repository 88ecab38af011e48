/*
 * Exposes one valid-time object of a Tp bill entry. Start and end date-times and the getOffNonPlan
 * flag are forwarded, and the shift parse data is wrapped.
 */
package kd.wtc.wtpm.business.ext.model.cardmatch;

import java.util.Date;

import kd.sdk.wtc.wtabm.business.model.ShiftParseVoExt;
import kd.sdk.wtc.wtam.business.model.TpEntryValidTimeVoExt;
import kd.wtc.wtbs.common.model.bill.tp.TpEntryValidTimeVo;
import kd.wtc.wtbs.common.model.evaluation.ShiftParseVo;

public class TpEntryValidTimeVoExtImpl implements TpEntryValidTimeVoExt {
    private final TpEntryValidTimeVo tpEntryValidTimeVo;
    public TpEntryValidTimeVoExtImpl(TpEntryValidTimeVo tpEntryValidTimeVo) {
        this.tpEntryValidTimeVo = tpEntryValidTimeVo;
    }

    @Override
    public Date getStartDateTime() {
        return tpEntryValidTimeVo.getStartDateTime();
    }

    @Override
    public Date getEndDateTime() {
        return tpEntryValidTimeVo.getEndDateTime();
    }

    @Override
    public boolean getOffNonPlan() {
        return tpEntryValidTimeVo.getOffNonPlan();
    }

    @Override
    public ShiftParseVoExt getShiftParseVo() {
        ShiftParseVo vo = tpEntryValidTimeVo.getShiftParseVo();
        // A new ShiftParseVoExtImpl is built on every call, even for the same ShiftParseVo. The
        // value is passed on without a null check.
        return new ShiftParseVoExtImpl(vo);
    }
}
