/*
 * Stand-in for the platform's leave bill service: lays a file's leave bills onto its duty shifts.
 * Each entry (entryentity: startdate, enddate, local date-times) gets one valid time per shift day
 * from the request's start to its end that it overlaps: the part inside the day's shift, from the
 * first period's start to the last period's end (the whole calendar day for a shift without
 * periods), flagged offNonPlan when the day's shift is.
 */
package kd.wtc.wtbs.business.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.model.bill.va.VaBillEntryEntityValidVo;
import kd.wtc.wtbs.common.model.bill.va.VaBillParseParam;
import kd.wtc.wtbs.common.model.bill.va.VaBillVo;
import kd.wtc.wtbs.common.model.bill.va.VaBillWithTimeVo;
import kd.wtc.wtbs.common.model.bill.va.VaEntryValidTimeVo;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.evaluation.ShiftDetail;
import kd.wtc.wtbs.common.model.evaluation.ShiftParseVo;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class VaBillService {

    private static final VaBillService INSTANCE = new VaBillService();

    public static VaBillService getInstance() {
        return INSTANCE;
    }

    public List<VaBillWithTimeVo> parseVaBillByShifts(VaBillParseParam param) {
        List<VaBillWithTimeVo> result = new ArrayList<>();
        for (VaBillVo billVo : param.getVaBillVos()) {
            DynamicObject bill = billVo.getBill();
            VaBillWithTimeVo withTime = new VaBillWithTimeVo();
            withTime.setId(bill.getLong("id"));
            withTime.setBillNo(bill.getString("billno"));
            withTime.setEmployeeId(bill.getLong("employee"));
            withTime.setAttFileBoId(param.getAttFileBoid());
            withTime.setAttFileVid(bill.getLong("attfile"));
            withTime.setParentId(bill.getLong("parent"));
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                VaBillEntryEntityValidVo entryVo = new VaBillEntryEntityValidVo();
                for (Date[] validTime : validTimes(param.getDutyShiftResponse(), param.getAttFileBoid(), param.getStartDate(),
                        param.getEndDate(), entry.getDate("startdate"), entry.getDate("enddate"))) {
                    Shift shift = param.getDutyShiftResponse().getCurrShiftHis(param.getAttFileBoid(), validTime[2]).get();
                    VaEntryValidTimeVo timeVo = new VaEntryValidTimeVo();
                    timeVo.setStartDateTime(validTime[0]);
                    timeVo.setEndDateTime(validTime[1]);
                    timeVo.setOffNonPlan(shift.getOffNonPlan());
                    timeVo.setShiftParseVo(new ShiftParseVo(shift));
                    entryVo.getVaEntryValidTimeVoList().add(timeVo);
                }
                withTime.getEntryEntities().add(entryVo);
            }
            result.add(withTime);
        }
        return result;
    }

    /**
     * The parts of start..end inside the shift of each day from fromDate to toDate, as {start,
     * end, day}.
     */
    static List<Date[]> validTimes(DutyShiftResponse dutyShifts, Long attFileBoId, Date fromDate, Date toDate, Date start, Date end) {
        List<Date[]> validTimes = new ArrayList<>();
        for (Date day : WTCDateUtils.getDays(WTCDateUtils.getDayStart(fromDate), WTCDateUtils.getDayStart(toDate))) {
            Optional<Shift> shift = dutyShifts.getCurrShiftHis(attFileBoId, day);
            if (!shift.isPresent()) {
                continue;
            }
            List<ShiftDetail> details = shift.get().getShiftDetailList();
            Date dayStart = day;
            Date dayEnd = WTCDateUtils.addDays(day, 1);
            if (!details.isEmpty()) {
                details.forEach(detail -> detail.setCheckDate(day));
                dayStart = details.get(0).getAbsoluteShiftStartDate();
                dayEnd = details.get(details.size() - 1).getAbsoluteShiftEndDate();
            }
            Date validStart = start.after(dayStart) ? start : dayStart;
            Date validEnd = end.before(dayEnd) ? end : dayEnd;
            if (validStart.before(validEnd)) {
                validTimes.add(new Date[]{validStart, validEnd, day});
            }
        }
        return validTimes;
    }
}
