/*
 * Stand-in for the platform's duty shift answer for a set of attendance files over a date range:
 * per file BO id and calendar day, the shift version in force that day and the day's duty shift.
 */
package kd.wtc.wtbs.common.model.evaluation;

import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.wtc.wtbs.common.util.WTCDateUtils;

public class DutyShiftResponse {

    private final Map<Long, Map<LocalDate, Shift>> shifts;
    private final Map<Long, Map<LocalDate, DutyShift>> dutyShifts;

    public DutyShiftResponse(Map<Long, Map<LocalDate, Shift>> shifts, Map<Long, Map<LocalDate, DutyShift>> dutyShifts) {
        this.shifts = shifts;
        this.dutyShifts = dutyShifts;
    }

    public Optional<Shift> getCurrShiftHis(Long attFileBoId, Date date) {
        return Optional.ofNullable(shifts.getOrDefault(attFileBoId, new HashMap<>()).get(WTCDateUtils.toLocalDate(date)));
    }

    public Optional<DutyShift> getDutyShift(Long attFileBoId, Date date) {
        return Optional.ofNullable(dutyShifts.getOrDefault(attFileBoId, new HashMap<>()).get(WTCDateUtils.toLocalDate(date)));
    }

    /**
     * The details of every shift in the answer by shift id; null when no file has a shift.
     */
    public Map<Long, List<ShiftDetail>> getShiftDetailMap() {
        Map<Long, List<ShiftDetail>> details = new HashMap<>();
        shifts.values().forEach(days -> days.values().forEach(shift -> details.put(shift.getId(), shift.getShiftDetailList())));
        return details.isEmpty() ? null : details;
    }
}
