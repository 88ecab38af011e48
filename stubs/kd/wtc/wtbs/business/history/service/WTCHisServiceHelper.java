/*
 * Stand-in for the platform's time-history helpers. A dated version (bsed..bsled) is valid unless
 * its datastatus is "-1" (discarded); iscurrentversion marks the row that mirrors the current
 * version rather than a dated one.
 */
package kd.wtc.wtbs.business.history.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class WTCHisServiceHelper {

    private WTCHisServiceHelper() {
    }

    public static QFilter dataStatusValidQFilter() {
        return new QFilter("datastatus", "!=", "-1");
    }

    public static QFilter isCurrentVersion(boolean current) {
        return new QFilter("iscurrentversion", "=", current);
    }

    /**
     * The version whose range bsed..bsled holds the date (both ends inclusive), or null.
     */
    public static DynamicObject getHisVersionDy(Date date, List<DynamicObject> versions) {
        return versions.stream().filter(version -> !version.getDate("bsed").after(date) && !version.getDate("bsled").before(date))
                .findFirst().orElse(null);
    }
}
