/*
 * Stand-in for the platform's archive control, over the archive records of the store
 * (wtp_archivecontrol: attfile BO id, startdate..enddate, deadline). A record without a deadline
 * locks its dates; one with a deadline stops changes to them once the operation is later than it.
 */
package kd.wtc.wtbs.business.archctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlItem;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateRequest;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateResponse;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateResult;
import kd.sdk.wtc.wtp.business.archctrl.model.DateRange;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class ArchiveControlSupport {

    private static final ArchiveControlSupport INSTANCE = new ArchiveControlSupport();

    public static ArchiveControlSupport getInstance() {
        return INSTANCE;
    }

    /**
     * One failed result per item that touches a locked record (type 0, with the locked part of its
     * dates) or a record whose deadline is before the operation time (type 1).
     */
    public ArchiveControlValidateResponse validateDateRange(ArchiveControlValidateRequest request) {
        List<ArchiveControlValidateResult> fails = new ArrayList<>();
        Date operateTime = request.getOperateTime() == null ? new Date() : request.getOperateTime();
        for (ArchiveControlItem item : request.getArchiveControlItems()) {
            QFilter filter = new QFilter("attfile", "=", item.getAttFileBoId());
            DynamicObject[] records = ORM.load("wtp_archivecontrol", filter.toArray());
            Arrays.stream(records)
                    .filter(record -> WTCDateUtils.hasIntersectionLCRC(record.getDate("startdate"), record.getDate("enddate"),
                            WTCDateUtils.getZeroDate(item.getStartDate()), WTCDateUtils.getZeroDate(item.getEndDate())))
                    .filter(record -> record.getDate("deadline") == null || record.getDate("deadline").before(operateTime))
                    .findFirst().ifPresent(record -> {
                        Date deadline = record.getDate("deadline");
                        DateRange locked = new DateRange(WTCDateUtils.getMaxDate(new Date[]{record.getDate("startdate"), item.getStartDate()}),
                                WTCDateUtils.getMinDate(new Date[]{record.getDate("enddate"), item.getEndDate()}));
                        fails.add(new ArchiveControlValidateResult(item.getDataIndex(), item.getAttFileBoId(),
                                deadline == null ? 0 : 1, deadline, locked));
                    });
        }
        return new ArchiveControlValidateResponse(fails);
    }
}
