/*
 * Presents the shift parse data of a bill's valid time to extension code. It wraps the
 * ShiftParseVo that TpEntryValidTimeVoExtImpl hands it; a new adapter is made on every call there.
 */
package kd.wtc.wtpm.business.ext.model.cardmatch;

import kd.sdk.wtc.wtabm.business.model.ShiftParseVoExt;
import kd.wtc.wtbs.common.model.evaluation.ShiftParseVo;

public class ShiftParseVoExtImpl implements ShiftParseVoExt {
    private final ShiftParseVo shiftParseVo;
    public ShiftParseVoExtImpl(ShiftParseVo shiftParseVo) {
        this.shiftParseVo = shiftParseVo;
    }
}
