/*
 * Stand-in for the platform's attendance-file services of bills. Attendance periods come from the
 * store (wtp_perattperiod: attfile, its BO row, and the period's startdate..enddate).
 */
package kd.wtc.wtbs.business.web.billservice.attfile;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.model.period.PeriodBillCheckResult;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class BillAttFileService {

    private static final BillAttFileService INSTANCE = new BillAttFileService();

    public static BillAttFileService getInstance() {
        return INSTANCE;
    }

    /**
     * The period holding each date of each attendance file (both ends inclusive); empty when no
     * date is asked.
     */
    public Optional<PeriodBillCheckResult> getPerAttPeriods(Map<Long, List<LocalDate>> datesByAttFile) {
        if (datesByAttFile == null || datesByAttFile.isEmpty()) {
            return Optional.empty();
        }
        DynamicObject[] periods = ORM.load("wtp_perattperiod", new QFilter("attfile", "in", datesByAttFile.keySet()).toArray());
        PeriodBillCheckResult result = new PeriodBillCheckResult();
        datesByAttFile.forEach((attFileBoId, dates) -> dates.forEach(date -> Arrays.stream(periods)
                .filter(period -> period.getLong("attfile") == attFileBoId
                        && !WTCDateUtils.toLocalDate(period.getDate("startdate")).isAfter(date)
                        && !WTCDateUtils.toLocalDate(period.getDate("enddate")).isBefore(date))
                .findFirst().ifPresent(period -> result.getPeriods().computeIfAbsent(attFileBoId, key -> new HashMap<>())
                        .put(date, period))));
        return Optional.of(result);
    }

    public static void getBillPeriodKeyInfoLog(PeriodBillCheckResult result, Log log) {
        log.info("BillAttFileService.getPerAttPeriods files with periods={}",
                result == null ? 0 : result.getPeriods().size());
    }
}
