/*
 * Stand-in for the platform's common bill services: the strict-permission switch of the bill
 * parameters (authcheckstrict on the wtp_billsystemparam row), the operations that check work
 * experience, the switch that has operations check the bill's business type
 * (checkbillbustypeonop), the text of date ranges for messages, and the attendance files an
 * employee may not apply for in a batch (the employee's own).
 */
package kd.wtc.wtbs.business.bill;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.util.Tuples;

public class BillCommonService {

    private static final BillCommonService INSTANCE = new BillCommonService();

    private final Set<String> workExpOpKeys = new HashSet<>(List.of("submit", "submiteffect"));

    public static BillCommonService getInstance() {
        return INSTANCE;
    }

    public static boolean billAuthCheckIsStrict() {
        DynamicObject[] rows = ORM.load("wtp_billsystemparam", null);
        return rows.length > 0 && rows[0].getBoolean("authcheckstrict");
    }

    /**
     * Whether operations check the bill's business type (checkbillbustypeonop on the bill parameters).
     */
    public boolean isCheckBillBusTypeOnOp() {
        DynamicObject[] rows = ORM.load("wtp_billsystemparam", null);
        return rows.length > 0 && rows[0].getBoolean("checkbillbustypeonop");
    }

    public Set<String> getWorkExpOpKey() {
        return workExpOpKeys;
    }

    /**
     * "start~end" per range, joined by commas.
     */
    public String handleTimePariInfo(List<Tuples.Tuple2<LocalDate, LocalDate>> ranges) {
        return ranges.stream().map(range -> range.getT1() + "~" + range.getT2()).collect(Collectors.joining(","));
    }

    /**
     * The BO ids of the employee's attendance files; none without an employee.
     */
    public Set<Long> getAttFileLevelBoIds(Long employeeBoId) {
        if (employeeBoId == null) {
            return new HashSet<>();
        }
        return Arrays.stream(ORM.load("wtp_attfilebase", new QFilter("employee", "=", employeeBoId).toArray()))
                .map(attFile -> attFile.getLong("boid")).collect(Collectors.toSet());
    }
}
