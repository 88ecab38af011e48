/*
 * Persists one complete attendance fixture when constructed, so each instance brings its own fresh
 * ids and rows and tests can build several without clashing. The constructor saves rows in
 * dependency order: employee and job detail, then the attendance file that references them, then
 * the file's mode and time-zone schedules, the take-card rule, the shift that points at that rule,
 * a duty shift for each rostered day, and finally the punches. The instance fields hold the keys
 * tests need afterwards. endFile changes the stored file after construction, and saveWithRow and
 * setAll build header rows that carry one entry row from alternating name/value arrays.
 */
package kd.wtc.wtpm.business.cardmatch;

import static kd.wtc.wtpm.business.signcard.SupSignTestData.day;
import static kd.wtc.wtpm.business.signcard.SupSignTestData.save;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;

/**
 * One employee on many-card attendance in time zone +8, rostered 2024-03-02..03-07 on a 09:00-18:00
 * shift whose rule takes the earliest card from 2h before the start and the latest card up to 4h
 * after the end; punches on 03-04 (08:55, 18:05) and 03-05 (08:50, 18:10) at a device with address
 * "Gate 1".
 */
public final class CardMatchTestData {

    /**
     * Generated up front so the same value can serve as the employee row's own id and as the key
     * that the job detail and every punch refer to.
     */
    public final long employeeId = DB.genGlobalLongId();
    /**
     * Used as both id and boid of the attendance file, and as attfile and attfilebo on schedules
     * and punches, so lookups by either key reach the same row.
     */
    public final long boid = DB.genGlobalLongId();
    /**
     * Not generated: it is the id the saved time-zone row received, assigned in the constructor.
     */
    final long timeZoneId;
    final long ruleId = DB.genGlobalLongId();
    final long shiftId = DB.genGlobalLongId();

    public CardMatchTestData() {
        DynamicObject employee = save("hrpi_employee", "id", employeeId, "name", "card-" + employeeId);
        DynamicObject org = save("haos_adminorghr", "name", "org");
        DynamicObject jobDetail = save("hrpi_empposorgrel", "employee", employeeId, "startdate", day("2024-01-01"),
                "enddate", day("9999-12-31"), "isdeleted", false);
        save("wtp_attfilebase", "id", boid, "boid", boid, "employee", employee, "org", org, "usablestatus", "0",
                "atttag", save("wtbd_atttag", "attendstatus", "1"), "wtteinfo", save("wtp_attfilewtteinfo"),
                "empposorgrel", jobDetail, "bsed", day("2024-01-01"), "bsled", day("9999-12-31"), "enddate", day("9999-12-31"));
        save("wtp_modeschedule", "attfile", boid, "mode", "manycard", "startdate", day("2024-01-01"), "enddate", day("9999-12-31"));
        // timedif 8 is the hour offset that tests later see between local sign points and their
        // UTC values, for example 09:00 against 01:00.
        timeZoneId = save("inte_timezone", "number", "UTC+8", "timedif", 8).getLong("id");
        save("wtp_tzschedule", "attfile", boid, "tz", timeZoneId, "startdate", day("2024-01-01"), "enddate", day("9999-12-31"));
        // The entry values come first because Java allows only the last parameter to be varargs.
        // The scopes are minutes, so 120 is 2 hours and 240 is 4 hours.
        saveWithRow("wtbd_takecardrule", "wtbd_tcardruleentry", new Object[]{"timeseq", 1, "sbeforescope", 120, "safterscope", 120,
                "stakecardrule", "earliest", "stakecardsamelen", "1", "ebeforescope", 120, "eafterscope", 240, "etakecardrule", "latest",
                "etakecardsamelen", "1"}, "id", ruleId, "boid", ruleId, "status", "C", "iscurrentversion", "0",
                "bsed", day("2024-01-01"), "bsled", day("9999-12-31"));
        // Start and end are seconds from midnight: 9 * 3600 = 32400 is 09:00 and 18 * 3600 = 64800
        // is 18:00, both on the shift day because refstartday and refendday are "0".
        saveWithRow("wtbd_shift", "shiftentry", new Object[]{"isworktimestart", true, "isworktimeend", true, "refstartday", "0",
                "shiftstartdate", 9 * 3600, "refendday", "0", "shiftenddate", 18 * 3600, "startpunchcardpointentryid", 101L,
                "endpunchcardpointentryid", 102L}, "id", shiftId, "boid", shiftId, "status", "C", "iscurrentversion", "0",
                "name", "day shift", "takecardrule", ruleId, "bsed", day("2024-01-01"), "bsled", day("9999-12-31"));
        // Saves one duty-shift row per day from 03-02 to 03-07. Tests rely on 03-08 having none.
        for (Date date : WTCDateUtils.getDays(day("2024-03-02"), day("2024-03-07"))) {
            save("wtte_dutyshift", "attfile", boid, "shiftdate", date, "shift", shiftId);
        }
        long deviceId = save("wtbd_signdevice", "address", "Gate 1").getLong("id");
        // The points are parsed as local times with no zone and no signpointutc is set, so reads
        // of these punches show no UTC value.
        for (String point : new String[]{"2024-03-04 08:55", "2024-03-04 18:05", "2024-03-05 08:50", "2024-03-05 18:10"}) {
            save("wtpm_signcard", "employee", employeeId, "attfile", boid, "attfilebo", boid, "timezone", timeZoneId, "source", 7001L,
                    "device", deviceId, "status", "1", "signpoint", WTCDateUtils.str2Date(point, "yyyy-MM-dd HH:mm"));
        }
    }

    /**
     * Ends the file on the given day.
     */
    void endFile(String date) {
        // Loading by boid finds the row because the constructor stored the same value as its id.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_attfilebase");
        DynamicObject file = helper.loadSingle(boid);
        // bsled and enddate are both moved so that the version range and the file's own end date
        // agree, for example both becoming 2024-03-05 for a leaver.
        file.set("bsled", day(date));
        file.set("enddate", day(date));
        helper.saveOne(file);
    }

    /**
     * Saves a row of the entity with one row in the given entry.
     */
    static void saveWithRow(String entity, String entry, Object[] entryValues, Object... propertyValues) {
        // Builds the header and its single entry row in memory and writes them with one saveOne
        // call, so the entry is stored together with its header.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        setAll(row, propertyValues);
        setAll(row.getDynamicObjectCollection(entry).addNew(), entryValues);
        helper.saveOne(row);
    }

    /**
     * Sets the given property/value pairs on the row.
     */
    static void setAll(DynamicObject row, Object... propertyValues) {
        // Reads the array as name/value pairs. An odd length fails on the missing last value with
        // ArrayIndexOutOfBoundsException, and a non-String name fails the cast.
        for (int i = 0; i < propertyValues.length; i += 2) {
            row.set((String) propertyValues[i], propertyValues[i + 1]);
        }
    }
}
