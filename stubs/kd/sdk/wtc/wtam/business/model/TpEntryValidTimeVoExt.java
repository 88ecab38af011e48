/* Stand-in for the platform SDK's view of a trip bill entry's valid time on one shift day, as extension code sees it. */
package kd.sdk.wtc.wtam.business.model;

import java.util.Date;

import kd.sdk.wtc.wtabm.business.model.ShiftParseVoExt;

public interface TpEntryValidTimeVoExt {

    Date getStartDateTime();

    Date getEndDateTime();

    boolean getOffNonPlan();

    ShiftParseVoExt getShiftParseVo();
}
