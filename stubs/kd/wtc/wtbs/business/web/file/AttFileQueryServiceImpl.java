/*
 * Stand-in for the platform's attendance-file query service, over the file versions of the store
 * (wtp_attfilebase: id, boid, employee, org, affiliateadminorg, atttag with its attendstatus,
 * usablestatus, and the version's range bsed..bsled).
 */
package kd.wtc.wtbs.business.web.file;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.model.Page;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;

public class AttFileQueryServiceImpl implements IAttFileQueryService {

    static final String ENTITY = "wtp_attfilebase";

    private static final AttFileQueryServiceImpl INSTANCE = new AttFileQueryServiceImpl();

    public static AttFileQueryServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * The versions that meet every condition set; with beCurrent, only the latest of each file.
     */
    @Override
    public List<DynamicObject> queryAttFiles(AttFileQueryParam param) {
        QFilter filter = new QFilter("id", "is not null", null);
        if (param.getSetBoIds() != null) {
            filter.and("boid", "in", param.getSetBoIds());
        }
        if (param.getBoDelSetIds() != null) {
            filter.and("boid", "not in", param.getBoDelSetIds());
        }
        if (param.getEmployeeId() != null) {
            filter.and("employee", "=", param.getEmployeeId());
        }
        if (param.getOrgId() != null) {
            filter.and("org", "=", param.getOrgId());
        }
        if (param.getAffiliateAdminOrgSetIds() != null) {
            filter.and("affiliateadminorg", "in", param.getAffiliateAdminOrgSetIds());
        }
        if (param.getAttStatus() != null) {
            filter.and("atttag.attendstatus", "=", param.getAttStatus());
        }
        if (param.getUsableStatus() != null) {
            filter.and("usablestatus", "in", param.getUsableStatus());
        }
        if (param.getEndDate() != null) {
            filter.and("bsed", "<=", param.getEndDate());
        }
        if (param.getStartDate() != null) {
            filter.and("bsled", ">=", param.getStartDate());
        }
        if (param.getqFilter() != null) {
            filter.and(param.getqFilter());
        }
        List<DynamicObject> attFiles = Arrays.asList(param.getProperties() == null ? ORM.load(ENTITY, filter.toArray())
                : ORM.query(ENTITY, param.getProperties() + ",boid,bsed", filter.toArray()));
        if (Boolean.TRUE.equals(param.getBeCurrent())) {
            Map<Long, DynamicObject> latest = attFiles.stream().collect(Collectors.toMap(file -> file.getLong("boid"),
                    Function.identity(), (one, other) -> one.getDate("bsed").after(other.getDate("bsed")) ? one : other));
            return attFiles.stream().filter(latest::containsValue).collect(Collectors.toList());
        }
        return attFiles;
    }

    @Override
    public List<DynamicObject> queryAttFilesByCustomAuth(AttFileF7QueryParam param) {
        return queryAttFiles(param);
    }

    /**
     * pageIndex counts pages from 0.
     */
    @Override
    public Page<DynamicObject> queryAttFileF7WithPerm(AttFileF7QueryParam param, int pageIndex, int pageSize) {
        return new Page<>(queryAttFiles(param).stream().skip((long) pageIndex * pageSize).limit(pageSize)
                .collect(Collectors.toList()));
    }

    /**
     * The versions of the given ids, with the given fields (all when none are given).
     */
    @Override
    public List<DynamicObject> queryAttFileByIds(String properties, List<Long> ids) {
        QFilter filter = new QFilter("id", "in", ids);
        return Arrays.asList(properties == null ? ORM.load(ENTITY, filter.toArray()) : ORM.query(ENTITY, properties, filter.toArray()));
    }

    /**
     * The versions whose range bsed..bsled overlaps startDate..endDate, both ends inclusive.
     */
    @Override
    public List<DynamicObject> filterAttFileByDateRange(List<DynamicObject> attFiles, Date startDate, Date endDate) {
        return attFiles.stream().filter(file -> !file.getDate("bsed").after(endDate) && !file.getDate("bsled").before(startDate))
                .sorted(Comparator.comparing(file -> file.getDate("bsed"))).collect(Collectors.toList());
    }
}
