package kd.wtc.wtpm.business.signcard;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;

/**
 * One employee's supplementary-sign set-up in the store, for 2024: an attendance file with its
 * job, a plan whose rule names a count set (per month) and a time set, and the May attendance
 * period; and single bills of that employee.
 */
public final class SupSignTestData {

    public final long employeeId = DB.genGlobalLongId();
    public final long boid = DB.genGlobalLongId();
    public final DynamicObject attFile;
    public final DynamicObject rule;
    public final DynamicObject countSet;
    public final DynamicObject timeSet;
    public final DynamicObject planSchedule;

    public SupSignTestData(String name) {
        DynamicObject employee = save("hrpi_employee", "id", employeeId, "name", name);
        DynamicObject attTag = save("wtbd_atttag", "attendstatus", "1");
        DynamicObject wtteInfo = save("wtp_attfilewtteinfo");
        attFile = save("wtp_attfilebase", "id", boid, "boid", boid, "employee", employee, "atttag", attTag, "wtteinfo", wtteInfo,
                "usablestatus", "0", "bsed", day("2024-01-01"), "bsled", day("2024-12-31"),
                "startdate", day("2024-01-01"), "enddate", day("2024-12-31"));
        save("hrpi_empposorgrel", "employee", employeeId, "startdate", day("2024-01-01"), "enddate", day("2024-12-31"));
        timeSet = save("wtp_suppletimeset", "limitdays", 0);
        countSet = save("wtp_countset", "timerange", "month", "limitcount", 2);
        long ruleId = DB.genGlobalLongId();
        rule = save("wtp_supplerule", "id", ruleId, "boid", ruleId, "iscurrentversion", false, "bsed", day("2024-01-01"),
                "bsled", day("2024-12-31"), "timeset", timeSet, "countset", countSet);
        long planId = DB.genGlobalLongId();
        save("wtp_suppleplan", "id", planId, "boid", planId, "iscurrentversion", false, "ruletype", "1", "rule", ruleId,
                "bsed", day("2024-01-01"), "bsled", day("2024-12-31"));
        planSchedule = save("wtp_adschedule", "attfile", boid, "ad", planId, "startdate", day("2024-01-01"), "enddate", day("2024-12-31"));
        save("wtp_perattperiod", "attfile", boid, "startdate", day("2024-05-01"), "enddate", day("2024-05-31"));
    }

    /**
     * Rosters the employee on the day with a day shift of its own.
     */
    public void roster(String shiftDate) {
        long shiftId = DB.genGlobalLongId();
        save("wtbd_shift", "id", shiftId, "boid", shiftId, "name", "Day", "bsed", day("2024-01-01"), "bsled", day("2024-12-31"));
        save("wtte_dutyshift", "attfile", boid, "shiftdate", day(shiftDate), "shift", shiftId);
    }

    public static Date day(String text) {
        return WTCDateUtils.str2Date(text, "yyyy-MM-dd");
    }

    /**
     * Saves a row of the entity with the given property/value pairs and returns it as stored.
     */
    public static DynamicObject save(String entity, Object... propertyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        for (int i = 0; i < propertyValues.length; i += 2) {
            row.set((String) propertyValues[i], propertyValues[i + 1]);
        }
        helper.saveOne(row);
        return helper.loadSingle(row.getLong("id"));
    }

    /**
     * Sets the supplementary-sign count type of the bill parameters ("2" counts sign cards; null
     * counts approved bills).
     */
    public static void supCountCalType(String supCountCalType) {
        save("wtp_billsystemparam", "id", 1L, "supcountcaltype", supCountCalType);
    }

    /**
     * Changes one property of a stored row.
     */
    public static void update(DynamicObject row, String property, Object value) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(row.getDynamicObjectType().getName());
        DynamicObject stored = helper.loadSingle(row.getLong("id"));
        stored.set(property, value);
        helper.updateDataOne(stored);
    }

    /**
     * A stored single bill of this employee with one entry per sign date (at 09:00 of the date).
     */
    public DynamicObject bill(String billStatus, String... signDates) {
        HRBaseServiceHelper bills = new HRBaseServiceHelper("wtpm_supsignpc");
        DynamicObject bill = bills.generateEmptyDynamicObject();
        bill.set("billstatus", billStatus);
        bill.set("isnewbill", true);
        bill.set("employee", employeeId);
        bill.set("attfile", boid);
        bill.set("attfilebasef7", boid);
        for (String signDate : signDates) {
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            entry.set("signdate", day(signDate));
            entry.set("suppleworktime", 9 * 3600);
            entry.set("pointtag", "A");
            entry.set("cancelstatus", false);
        }
        bills.saveOne(bill);
        return bills.loadSingle(bill.getLong("id"));
    }
}
