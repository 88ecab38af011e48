/* Stand-in for the platform's employee queries: employment records (hrpi_empentrel: employee, entrydate) by employee. */
package kd.wtc.wtbs.business.person;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class WTCEmployeeQuerySupport {

    private WTCEmployeeQuerySupport() {
    }

    public static Map<Long, List<DynamicObject>> queryEmploymentsMapByEmployeeBoIds(Set<Long> employeeIds, String properties) {
        return Arrays.stream(ORM.query("hrpi_empentrel", "employee," + properties, new QFilter("employee", "in", employeeIds).toArray()))
                .collect(Collectors.groupingBy(row -> row.getLong("employee")));
    }
}
