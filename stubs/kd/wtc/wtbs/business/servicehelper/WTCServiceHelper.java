/*
 * Stand-in for the platform's calls into the other attendance modules, answering from the bills of
 * the store (only audited bills, billstatus "C", count):
 * - overtime (wtom_overtimebill: employee, dutydate, startdate, enddate): per employee and duty
 *   date, the earliest start and the latest end;
 * - leave (wtabm_vaapply) and trip (wtam_tpapply) bills (attfile = file version, employee, billno,
 *   parent, entryentity with startdate, enddate): the bills of files (BO ids) whose entries touch a
 *   date range, and whether employees have a leave bill in a span.
 * Any other service or method is not part of the stand-in.
 */
package kd.wtc.wtbs.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.model.PersonHasBillVo;
import kd.wtc.wtbs.common.model.bill.tp.TpBillVo;
import kd.wtc.wtbs.common.model.bill.tp.rpc.AttFilesTpBillReq;
import kd.wtc.wtbs.common.model.bill.va.VaBillVo;
import kd.wtc.wtbs.common.model.bill.va.rpc.AttFilesVaBillReq;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.wtom.common.rpc.OtDutyDateStartEndTime;

public class WTCServiceHelper {

    private static final String AUDITED = "C";

    private WTCServiceHelper() {
    }

    public static Object invokeWtcWtomBizService(String service, String method, Object[] args) {
        if ("IOverTimeApplyBillService".equals(service) && "queryDutyDateMaxAndMinTime".equals(method)) {
            return queryDutyDateMaxAndMinTime((Collection<?>) args[0], (Date) args[1], (Date) args[2]);
        }
        throw new KDBizException("wtom service not in the stand-in: " + service + "." + method);
    }

    public static Object invokeWtcWtabmBizService(String service, String method, Object[] args) {
        if ("IVaApplyBillService".equals(service) && "getVaBillInfoByAttFileBoids".equals(method)) {
            AttFilesVaBillReq req = (AttFilesVaBillReq) args[0];
            Map<Long, List<VaBillVo>> result = new HashMap<>();
            for (DynamicObject bill : bills("wtabm_vaapply", req.getAttFileBoIds(), req.getStartDate(), req.getEndDate(),
                    req.getBillStateEnum().billStatus)) {
                VaBillVo vo = new VaBillVo();
                vo.setBill(bill);
                result.computeIfAbsent(bill.getLong("attfile.boid"), boId -> new ArrayList<>()).add(vo);
            }
            return result;
        }
        throw new KDBizException("wtabm service not in the stand-in: " + service + "." + method);
    }

    public static Object invokeWtcWtamBizService(String service, String method, Object[] args) {
        if ("ITpBillService".equals(service) && "getTpBillInfoByAttFileBoids".equals(method)) {
            AttFilesTpBillReq req = (AttFilesTpBillReq) args[0];
            Map<Long, List<TpBillVo>> result = new HashMap<>();
            for (DynamicObject bill : bills("wtam_tpapply", req.getAttFileBoIds(), req.getStartDate(), req.getEndDate(),
                    req.getBillStateEnum().billStatus)) {
                TpBillVo vo = new TpBillVo();
                vo.setBill(bill);
                result.computeIfAbsent(bill.getLong("attfile.boid"), boId -> new ArrayList<>()).add(vo);
            }
            return result;
        }
        throw new KDBizException("wtam service not in the stand-in: " + service + "." + method);
    }

    @SuppressWarnings("unchecked")
    public static Object invokeWtcBizService(String app, String service, String method, Object[] args) {
        if ("wtabm".equals(app) && "IVaApplyBillService".equals(service) && "personHasVaBill".equals(method)) {
            Map<Long, Boolean> result = new HashMap<>();
            for (PersonHasBillVo vo : (List<PersonHasBillVo>) args[0]) {
                result.put(vo.getId(), ORM.count("wtabm_vaapply", new QFilter[]{new QFilter("employee", "=", vo.getEmployeeId()),
                        new QFilter("billstatus", "=", AUDITED), new QFilter("entryentity.startdate", "<=", vo.getEndDate()),
                        new QFilter("entryentity.enddate", ">=", vo.getStartDate())}) > 0);
            }
            return result;
        }
        throw new KDBizException("service not in the stand-in: " + app + "." + service + "." + method);
    }

    private static Map<Long, Map<Date, OtDutyDateStartEndTime>> queryDutyDateMaxAndMinTime(Collection<?> employeeIds, Date startDate, Date endDate) {
        DynamicObject[] bills = ORM.load("wtom_overtimebill", new QFilter[]{new QFilter("employee", "in", employeeIds),
                new QFilter("billstatus", "=", AUDITED), new QFilter("dutydate", ">=", WTCDateUtils.getDayStart(startDate)),
                new QFilter("dutydate", "<=", WTCDateUtils.getDayEnd(endDate))});
        Map<Long, Map<Date, OtDutyDateStartEndTime>> result = new HashMap<>();
        for (DynamicObject bill : bills) {
            Map<Date, OtDutyDateStartEndTime> days = result.computeIfAbsent(bill.getLong("employee"), id -> new HashMap<>());
            Date day = WTCDateUtils.getDayStart(bill.getDate("dutydate"));
            OtDutyDateStartEndTime old = days.get(day);
            Date start = bill.getDate("startdate");
            Date end = bill.getDate("enddate");
            if (old != null) {
                start = old.getStartTime().before(start) ? old.getStartTime() : start;
                end = old.getEndTime().after(end) ? old.getEndTime() : end;
            }
            days.put(day, new OtDutyDateStartEndTime(start, end));
        }
        return result;
    }

    private static List<DynamicObject> bills(String entity, List<Long> attFileBoIds, Date startDate, Date endDate, String billStatus) {
        return Arrays.stream(ORM.load(entity, new QFilter[]{new QFilter("attfile.boid", "in", attFileBoIds),
                new QFilter("billstatus", "=", billStatus), new QFilter("entryentity.startdate", "<=", WTCDateUtils.getDayEnd(endDate)),
                new QFilter("entryentity.enddate", ">=", WTCDateUtils.getDayStart(startDate))})).collect(Collectors.toList());
    }
}
