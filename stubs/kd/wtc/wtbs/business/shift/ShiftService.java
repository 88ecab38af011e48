/*
 * Stand-in for the platform's shift service: a Shift model from a stored shift version
 * (wtbd_shift: name, isoff, offnonplan, onecardtype, takecardrule (the rule's BO id), and entry
 * shiftentry with one row per period: outworktype, isworktimestart, isworktimeend, refstartday,
 * shiftstartdate, refendday, shiftenddate (seconds of day), worktime, startpunchcardpointentryid,
 * endpunchcardpointentryid, shiftperiodid). The take-card rule carries the rule's id only.
 */
package kd.wtc.wtbs.business.shift;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.evaluation.ShiftDetail;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;

public class ShiftService {

    private static final ShiftService INSTANCE = new ShiftService();

    public static ShiftService getInstance() {
        return INSTANCE;
    }

    public Shift getShiftByDynamicObj(DynamicObject shiftDy) {
        Shift shift = new Shift();
        shift.setId(shiftDy.getLong("id"));
        shift.setName(shiftDy.getString("name"));
        shift.setOff(shiftDy.getBoolean("isoff"));
        shift.setOffNonPlan(shiftDy.getBoolean("offnonplan"));
        shift.setOneCardType(shiftDy.getString("onecardtype"));
        TakeCardRule rule = new TakeCardRule();
        rule.setId(shiftDy.getLong("takecardrule"));
        shift.setTakeCardRule(rule);
        for (DynamicObject row : shiftDy.getDynamicObjectCollection("shiftentry")) {
            ShiftDetail detail = new ShiftDetail();
            detail.setOutWorkType(row.getString("outworktype"));
            detail.setWorkTimeStart(row.getBoolean("isworktimestart"));
            detail.setWorkTimeEnd(row.getBoolean("isworktimeend"));
            detail.setRefStartDay(row.getString("refstartday"));
            detail.setShiftStartDate(row.getInt("shiftstartdate"));
            detail.setRefEndDay(row.getString("refendday"));
            detail.setShiftEndDate(row.getInt("shiftenddate"));
            detail.setWorkTime(row.getInt("worktime"));
            detail.setStartPunchCardPointEntryId(row.getLong("startpunchcardpointentryid"));
            detail.setEndPunchCardPointEntryId(row.getLong("endpunchcardpointentryid"));
            detail.setShiftPeriodId(row.getLong("shiftperiodid"));
            shift.getShiftDetailList().add(detail);
        }
        return shift;
    }
}
