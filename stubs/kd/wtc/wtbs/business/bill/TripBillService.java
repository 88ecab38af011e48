/*
 * Stand-in for the platform's trip bill service: lays a file's trip bills onto its duty shifts the
 * way the leave bill service does. Entry fields: tptype, startmethod, endmethod, startdate, enddate
 * (local date-times), owndate.
 */
package kd.wtc.wtbs.business.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.wtc.wtbs.common.model.bill.tp.TpBillEntryEntityValidVo;
import kd.wtc.wtbs.common.model.bill.tp.TpBillParseParam;
import kd.wtc.wtbs.common.model.bill.tp.TpBillVo;
import kd.wtc.wtbs.common.model.bill.tp.TpBillWithTimeVo;
import kd.wtc.wtbs.common.model.bill.tp.TpEntryValidTimeVo;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.evaluation.ShiftParseVo;

public class TripBillService {

    private static final TripBillService INSTANCE = new TripBillService();

    public static TripBillService getInstance() {
        return INSTANCE;
    }

    public List<TpBillWithTimeVo> parseTpBillByShifts(TpBillParseParam param) {
        List<TpBillWithTimeVo> result = new ArrayList<>();
        for (TpBillVo billVo : param.getTpBillVos()) {
            DynamicObject bill = billVo.getBill();
            TpBillWithTimeVo withTime = new TpBillWithTimeVo();
            withTime.setId(bill.getLong("id"));
            withTime.setBillNo(bill.getString("billno"));
            withTime.setEmployeeId(bill.getLong("employee"));
            withTime.setAttFileBoId(param.getAttFileBoId());
            withTime.setAttFileVid(bill.getLong("attfile"));
            withTime.setParentId(bill.getLong("parent"));
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                TpBillEntryEntityValidVo entryVo = new TpBillEntryEntityValidVo();
                entryVo.setId(entry.getLong("id"));
                entryVo.setTpTypeId(entry.getLong("tptype"));
                entryVo.setRowIndex(i);
                entryVo.setRowCount(entries.size());
                entryVo.setAttFileBoid(param.getAttFileBoId());
                entryVo.setBillNo(bill.getString("billno"));
                entryVo.setStartMethod(entry.getString("startmethod"));
                entryVo.setEndMethod(entry.getString("endmethod"));
                entryVo.setStartDate(entry.getDate("startdate"));
                entryVo.setEndDate(entry.getDate("enddate"));
                entryVo.setOwnDate(entry.getDate("owndate"));
                for (Date[] validTime : VaBillService.validTimes(param.getDutyShiftResponse(), param.getAttFileBoId(),
                        param.getStartDate(), param.getEndDate(), entry.getDate("startdate"), entry.getDate("enddate"))) {
                    Shift shift = param.getDutyShiftResponse().getCurrShiftHis(param.getAttFileBoId(), validTime[2]).get();
                    TpEntryValidTimeVo timeVo = new TpEntryValidTimeVo();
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
}
