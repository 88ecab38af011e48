/*
 * Stand-in for the platform's evaluation service: the duty shifts of attendance files, computed from
 * the stored roster. A roster row (wtte_dutyshift: attfile = the file's BO id, shiftdate, shift =
 * the shift's BO id, datetype) gives the file's shift on that day; the shift is the version of
 * wtbd_shift in force that day (bsed..bsled, not discarded), and its take-card rule's time
 * sequences come from the wtbd_takecardrule version of the rule's BO id in force that day (entry
 * wtbd_tcardruleentry).
 */
package kd.wtc.wtbs.business.web.evaluation;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.history.service.WTCCommonHisService;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.shift.ShiftService;
import kd.wtc.wtbs.common.model.evaluation.DateTypeModel;
import kd.wtc.wtbs.common.model.evaluation.DutyShift;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.sign.TimeSeq;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class EvaluationServiceHelper {

    private EvaluationServiceHelper() {
    }

    /**
     * The shifts of the files on every rostered day from startDate to endDate (calendar days, both
     * ends inclusive).
     */
    public static DutyShiftResponse getDutyShiftsByAttFileBoId(List<Long> attFileBoIds, Date startDate, Date endDate) {
        DynamicObject[] rows = ORM.load("wtte_dutyshift", new QFilter[]{new QFilter("attfile", "in", attFileBoIds),
                new QFilter("shiftdate", ">=", WTCDateUtils.getDayStart(startDate)),
                new QFilter("shiftdate", "<=", WTCDateUtils.getDayEnd(endDate))});
        Map<Long, List<DynamicObject>> shiftVersions = versions("wtbd_shift", rows, "shift");
        Map<Long, Map<LocalDate, Shift>> shifts = new HashMap<>();
        Map<Long, Map<LocalDate, DutyShift>> dutyShifts = new HashMap<>();
        for (DynamicObject row : rows) {
            Date day = WTCDateUtils.getDayStart(row.getDate("shiftdate"));
            long dateTypeId = row.getLong("datetype");
            dutyShifts.computeIfAbsent(row.getLong("attfile"), boId -> new HashMap<>()).put(WTCDateUtils.toLocalDate(day),
                    new DutyShift(new DateTypeModel(dateTypeId == 0L ? null : dateTypeId)));
            DynamicObject shiftDy = WTCHisServiceHelper.getHisVersionDy(day,
                    shiftVersions.getOrDefault(row.getLong("shift"), new ArrayList<>()));
            if (shiftDy == null) {
                continue;
            }
            Shift shift = ShiftService.getInstance().getShiftByDynamicObj(shiftDy);
            shift.getTakeCardRule().setTimeSeqList(timeSeqs(shift.getTakeCardRule().getId(), day));
            shifts.computeIfAbsent(row.getLong("attfile"), boId -> new HashMap<>()).put(WTCDateUtils.toLocalDate(day), shift);
        }
        return new DutyShiftResponse(shifts, dutyShifts);
    }

    private static Map<Long, List<DynamicObject>> versions(String entity, DynamicObject[] rows, String refProperty) {
        Set<Long> boIds = Arrays.stream(rows).map(row -> row.getLong(refProperty)).collect(Collectors.toSet());
        return Arrays.stream(ORM.load(entity, new QFilter[]{new QFilter("boid", "in", boIds), WTCCommonHisService.getEffectQFilter()}))
                .collect(Collectors.groupingBy(version -> version.getLong("boid")));
    }

    private static List<TimeSeq> timeSeqs(long ruleBoId, Date day) {
        List<DynamicObject> ruleVersions = Arrays.asList(ORM.load("wtbd_takecardrule",
                new QFilter[]{new QFilter("boid", "=", ruleBoId), WTCCommonHisService.getEffectQFilter()}));
        DynamicObject rule = WTCHisServiceHelper.getHisVersionDy(day, ruleVersions);
        List<TimeSeq> timeSeqs = new ArrayList<>();
        if (rule == null) {
            return timeSeqs;
        }
        for (DynamicObject entry : rule.getDynamicObjectCollection("wtbd_tcardruleentry")) {
            TimeSeq timeSeq = new TimeSeq();
            timeSeq.setTimeSeq(entry.getInt("timeseq"));
            timeSeq.setStartBeforeScope(entry.getInt("sbeforescope"));
            timeSeq.setStartAfterScope(entry.getInt("safterscope"));
            timeSeq.setStartTakeCardRule(entry.getString("stakecardrule"));
            timeSeq.setStartTakeCardSameLen(entry.getString("stakecardsamelen"));
            timeSeq.setEndBeforeScope(entry.getInt("ebeforescope"));
            timeSeq.setEndAfterScope(entry.getInt("eafterscope"));
            timeSeq.setEndTakeCardRule(entry.getString("etakecardrule"));
            timeSeq.setEndTakeCardSameLen(entry.getString("etakecardsamelen"));
            timeSeqs.add(timeSeq);
        }
        return timeSeqs;
    }
}
