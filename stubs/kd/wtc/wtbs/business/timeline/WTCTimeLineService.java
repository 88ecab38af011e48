/* Stand-in for the platform's time-line service: the row of a schedule whose startdate..enddate holds a date (both ends inclusive). */
package kd.wtc.wtbs.business.timeline;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class WTCTimeLineService {

    private static final WTCTimeLineService INSTANCE = new WTCTimeLineService();

    public static WTCTimeLineService getInstance() {
        return INSTANCE;
    }

    /**
     * The first row covering the date, or null (also for no rows).
     */
    public DynamicObject getVersionDy(Date date, List<DynamicObject> rows) {
        if (rows == null) {
            return null;
        }
        return rows.stream().filter(row -> row.getDate("startdate") != null && !row.getDate("startdate").after(date)
                && row.getDate("enddate") != null && !row.getDate("enddate").before(date)).findFirst().orElse(null);
    }
}
