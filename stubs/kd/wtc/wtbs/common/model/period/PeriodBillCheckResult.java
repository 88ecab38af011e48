/* Stand-in for the platform's attendance-period lookup result: per attendance file, the period of each date. */
package kd.wtc.wtbs.common.model.period;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class PeriodBillCheckResult {

    private final Map<Long, Map<LocalDate, DynamicObject>> periods = new HashMap<>();

    /**
     * Attendance file BO id to each asked date with its period; a date without a period is absent.
     */
    public Map<Long, Map<LocalDate, DynamicObject>> getPeriods() {
        return periods;
    }
}
