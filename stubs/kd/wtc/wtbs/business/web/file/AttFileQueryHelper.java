/* Stand-in for the platform's attendance-file query helpers. */
package kd.wtc.wtbs.business.web.file;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class AttFileQueryHelper {

    private AttFileQueryHelper() {
    }

    /**
     * Versions whose range bsed..bsled overlaps beginDate..endDate, both ends inclusive. Every
     * caller asks for history versions (true), the only kind the stand-in has.
     */
    public static QFilter getDateQFilter(Date beginDate, Date endDate, boolean history) {
        return new QFilter("bsed", "<=", endDate).and("bsled", ">=", beginDate);
    }

    /**
     * Every version of the files of the given BO ids, with the given fields.
     */
    public static List<DynamicObject> queryAttFileByIds(String properties, List<Long> boIds) {
        return Arrays.asList(ORM.query(AttFileQueryServiceImpl.ENTITY, properties, new QFilter("boid", "in", boIds).toArray()));
    }
}
