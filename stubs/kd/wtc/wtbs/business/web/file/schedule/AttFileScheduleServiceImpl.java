/*
 * Stand-in for the platform's attendance-file schedule service: the schedule rows of a kind from
 * the store, per attendance file BO id, in startdate order. References in the rows are read from
 * the store when they are used, so loaded and unloaded rows are the same here.
 */
package kd.wtc.wtbs.business.web.file.schedule;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;

public class AttFileScheduleServiceImpl implements IAttFileScheduleSrevice {

    private static final AttFileScheduleServiceImpl INSTANCE = new AttFileScheduleServiceImpl();

    public static AttFileScheduleServiceImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public Map<Long, List<DynamicObject>> queryAttFileSchedule(List<Long> fileBoIds, AttFileScheduleConfig config, boolean load) {
        AttFileScheduleQueryParam param = new AttFileScheduleQueryParam();
        param.setFileBoIdSet(new HashSet<>(fileBoIds));
        return queryAttFileSchedule(config, param);
    }

    /**
     * The rows of the files whose range touches startDate..endDate (both ends inclusive, either
     * left open when not given).
     */
    @Override
    public Map<Long, List<DynamicObject>> queryAttFileSchedule(AttFileScheduleConfig config, AttFileScheduleQueryParam param) {
        QFilter filter = new QFilter("attfile", "in", param.getFileBoIdSet());
        if (param.getEndDate() != null) {
            filter.and("startdate", "<=", param.getEndDate());
        }
        if (param.getStartDate() != null) {
            filter.and("enddate", ">=", param.getStartDate());
        }
        return Arrays.stream(ORM.load(config.getEntity(), filter.toArray()))
                .sorted(Comparator.comparing(row -> row.getDate("startdate")))
                .collect(Collectors.groupingBy(row -> row.getLong("attfile")));
    }
}
