/*
 * Stand-in for the platform's assignment queries: job details (hrpi_empposorgrel) by id, and
 * termination records (hrpi_termination: employee, lastworkdate, departdate) by employee.
 */
package kd.wtc.wtbs.business.person;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class WTCAssignmentQuerySupport {

    private WTCAssignmentQuerySupport() {
    }

    public static Map<Long, DynamicObject> queryJobDetailsMapByIds(Set<Long> ids, String properties) {
        return Arrays.stream(ORM.query("hrpi_empposorgrel", properties, new QFilter("id", "in", ids).toArray()))
                .collect(Collectors.toMap(row -> row.getLong("id"), Function.identity()));
    }

    public static Map<Long, List<DynamicObject>> queryTerminationByEmployeeBoIds(Set<Long> employeeIds, String properties) {
        return Arrays.stream(ORM.query("hrpi_termination", "employee," + properties, new QFilter("employee", "in", employeeIds).toArray()))
                .collect(Collectors.groupingBy(row -> row.getLong("employee")));
    }
}
