/*
 * Stand-in for the platform's attendance-file services of bills. Attendance periods come from the
 * store (wtp_perattperiod: attfile, its BO row, and the period's startdate..enddate), and so do the
 * job details of a file (hrpi_empposorgrel of the file's employee: startdate..enddate, isdeleted).
 */
package kd.wtc.wtbs.business.web.billservice.attfile;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.model.billservice.BillAttFileAndJobDetail;
import kd.wtc.wtbs.common.model.period.PeriodBillCheckResult;
import kd.wtc.wtbs.common.util.Tuples;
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

    /**
     * The job details of each file's employee, by file BO id.
     */
    public Map<Long, List<BillAttFileAndJobDetail>> getJobDetailByAttFile(List<DynamicObject> attFiles) {
        Map<Long, List<BillAttFileAndJobDetail>> details = new HashMap<>();
        for (DynamicObject attFile : attFiles) {
            long attFileBoId = attFile.getLong("boid");
            if (details.containsKey(attFileBoId)) {
                continue;
            }
            QFilter filter = new QFilter("employee", "=", attFile.getLong("employee")).and("isdeleted", "!=", Boolean.TRUE);
            List<BillAttFileAndJobDetail> fileDetails = new ArrayList<>();
            for (DynamicObject job : ORM.load("hrpi_empposorgrel", filter.toArray())) {
                fileDetails.add(new BillAttFileAndJobDetail(attFileBoId, WTCDateUtils.toLocalDate(job.getDate("startdate")),
                        WTCDateUtils.toLocalDate(job.getDate("enddate"))));
            }
            details.put(attFileBoId, fileDetails);
        }
        return details;
    }

    /**
     * The parts of startDate..endDate that no job detail covers (all of it without details).
     */
    public List<Tuples.Tuple2<LocalDate, LocalDate>> missJobDetail(LocalDate startDate, LocalDate endDate, List<DynamicObject> attFiles,
                                                                   List<BillAttFileAndJobDetail> jobDetails) {
        List<Tuples.Tuple2<LocalDate, LocalDate>> missing = new ArrayList<>();
        LocalDate from = startDate;
        for (Tuples.Tuple2<LocalDate, LocalDate> covered : convertJobDetailToTimeLine(jobDetails == null ? new ArrayList<>() : jobDetails)) {
            if (from.isAfter(endDate)) {
                break;
            }
            if (covered.getT2().isBefore(from)) {
                continue;
            }
            if (covered.getT1().isAfter(from)) {
                LocalDate until = covered.getT1().minusDays(1);
                missing.add(new Tuples.Tuple2<>(from, until.isAfter(endDate) ? endDate : until));
            }
            from = covered.getT2().plusDays(1);
        }
        if (!from.isAfter(endDate)) {
            missing.add(new Tuples.Tuple2<>(from, endDate));
        }
        return missing;
    }

    /**
     * The job details as ranges in date order, overlapping or adjoining ones merged.
     */
    public List<Tuples.Tuple2<LocalDate, LocalDate>> convertJobDetailToTimeLine(List<BillAttFileAndJobDetail> jobDetails) {
        List<Tuples.Tuple2<LocalDate, LocalDate>> timeLine = new ArrayList<>();
        jobDetails.stream().sorted(Comparator.comparing(BillAttFileAndJobDetail::getStartDate)).forEach(detail -> {
            Tuples.Tuple2<LocalDate, LocalDate> last = timeLine.isEmpty() ? null : timeLine.get(timeLine.size() - 1);
            if (last != null && !detail.getStartDate().isAfter(last.getT2().plusDays(1))) {
                LocalDate end = detail.getEndDate().isAfter(last.getT2()) ? detail.getEndDate() : last.getT2();
                timeLine.set(timeLine.size() - 1, new Tuples.Tuple2<>(last.getT1(), end));
            } else {
                timeLine.add(new Tuples.Tuple2<>(detail.getStartDate(), detail.getEndDate()));
            }
        });
        return timeLine;
    }

    /**
     * True when every date lies in one of the ranges.
     */
    public boolean inJobDetailInfo(List<Tuples.Tuple2<LocalDate, LocalDate>> timeLine, Set<Date> dates) {
        return dates.stream().map(WTCDateUtils::toLocalDate).allMatch(day -> timeLine.stream()
                .anyMatch(range -> !day.isBefore(range.getT1()) && !day.isAfter(range.getT2())));
    }
}
