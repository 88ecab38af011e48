/*
 * Loads dated history rows for attendance-file schedules, supplementary-sign plans and rules, and
 * a file's time-zone schedule, returning them grouped by business object id ("boid") or as one
 * row. Schedule lookups go through AttFileScheduleServiceImpl with the AD or TZ config. Plan and
 * rule lookups build a QFilter from valid data status, the requested boids and
 * WTCHisServiceHelper.isCurrentVersion(false). They add a date-range filter only when both dates
 * are given. No state is shared between calls except the static plan DAO.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryHelper;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.business.web.file.schedule.IAttFileScheduleSrevice;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtpm.business.signcard.SignCardHelperFactory;

/**
 * 补签申请单历史数据处理
 **/
public class SupSignHisHelper {

    private SupSignHisHelper() {
    }

    /**
     * Created once at class load and shared by every getPlanHis call; the rule query instead gets
     * its helper from SignCardHelperFactory on each call.
     */
    private static final HRBaseServiceHelper AD_PLAN_DAO = new HRBaseServiceHelper("wtp_suppleplan");

    /**
     * A null or empty id collection returns a new empty HashMap without calling the schedule
     * service; otherwise every id is copied into a list and AD schedule history is queried with no
     * date bounds.
     */
    public static Map<Long,List<DynamicObject>> getAttFilePlanHis(Collection<Long> attFileIds){
        if (CollectionUtils.isEmpty(attFileIds)) {
            return new HashMap<>(0);
        }
        IAttFileScheduleSrevice scheduleService = new AttFileScheduleServiceImpl();
        return scheduleService.queryAttFileSchedule(Lists.newArrayList(attFileIds), AttFileScheduleConfig.AD,
                false);
    }

    /**
     * Same AD schedule query, but bounded by a start and end date through
     * AttFileScheduleQueryParam with loading turned on; null or empty ids again return an empty
     * HashMap.
     */
    public static Map<Long,List<DynamicObject>> getAttFilePlanHis(Collection<Long> attFileIds,Date beginDate,Date endDate){
        if (CollectionUtils.isEmpty(attFileIds)) {
            return new HashMap<>(0);
        }
        IAttFileScheduleSrevice scheduleService = new AttFileScheduleServiceImpl();
        AttFileScheduleQueryParam queryParam  = new AttFileScheduleQueryParam();
        queryParam.setFileBoIdSet(Sets.newHashSet(attFileIds));
        queryParam.setLoad(Boolean.TRUE);
        queryParam.setEndDate(endDate);
        queryParam.setStartDate(beginDate);
        return scheduleService.queryAttFileSchedule(AttFileScheduleConfig.AD,queryParam);
    }

    /**
     * 查询补签方案历史数据
     */
    public static Map<Long,List<DynamicObject>> getPlanHis(Collection<Long> planIds,Date beginDate,Date endDate){

        // Unlike querySuppleRuleHis, no empty-collection check comes first, so planIds goes
        // straight into the "in" condition.
        QFilter planFilter = WTCHisServiceHelper.dataStatusValidQFilter();
        planFilter.and("boid","in",planIds);
        planFilter.and(WTCHisServiceHelper.isCurrentVersion(false));
        //是否需要考虑sql长度问题
        if (beginDate != null && endDate != null) {
            // Both bounds must be non-null; if either is null, every matching version is returned
            // regardless of date.
            QFilter dateFilter = AttFileQueryHelper.getDateQFilter(beginDate,
                    endDate, true);
            planFilter.and(dateFilter);
        }

        DynamicObject[] planArr = AD_PLAN_DAO.loadDynamicObjectArray(planFilter.toArray());
        // Each boid maps to all of its loaded versions, so a boid with three history rows yields a
        // three-element list; boids with no rows are absent from the map.
        return Arrays.stream(planArr).collect(Collectors.groupingBy(plan -> plan.getLong("boid")));
    }

    /**
     * 查询补签规则历史数据
     */
    public static Map<Long,List<DynamicObject>> querySuppleRuleHis(Collection<Long> ruleIds,Date beginDate,Date endDate){
        // Returns the immutable Collections.emptyMap(), so callers must not add to the result in
        // the empty cases.
        if (CollectionUtils.isEmpty(ruleIds)) {
            return Collections.emptyMap();
        }

        QFilter qFilter = WTCHisServiceHelper.dataStatusValidQFilter();
        qFilter.and("boid","in",ruleIds);
        qFilter.and(WTCHisServiceHelper.isCurrentVersion(false));
        //是否需要考虑sql长度问题
        if (beginDate != null && endDate != null) {
            QFilter dateFilter = AttFileQueryHelper.getDateQFilter(beginDate,
                    endDate, true);
            qFilter.and(dateFilter);
        }
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtp_supplerule");
        DynamicObject[] ruleArr = serviceHelper.loadDynamicObjectArray(qFilter.toArray());
        // A null or empty load also yields the immutable empty map instead of an empty grouping.
        if (ruleArr == null || ruleArr.length == 0){
            return Collections.emptyMap();
        }
        return Arrays.stream(ruleArr).collect(Collectors.groupingBy(rule -> rule.getLong("boid")));
    }

    /**
     * 获取时区排班档案历史数据
     */
    public static DynamicObject getTimeZoneHis(long attFileBoId, Date signDate){
        // Setting start and end to signDate restricts the TZ schedule query to that single day for
        // one attendance file.
        IAttFileScheduleSrevice scheduleService = new AttFileScheduleServiceImpl();
        AttFileScheduleQueryParam queryParam  = new AttFileScheduleQueryParam();
        queryParam.setFileBoIdSet(Sets.newHashSet(attFileBoId));
        queryParam.setLoad(Boolean.TRUE);
        queryParam.setEndDate(signDate);
        queryParam.setStartDate(signDate);
        Map<Long, List<DynamicObject>> timeZoneScheduleMap = scheduleService.queryAttFileSchedule(AttFileScheduleConfig.TZ, queryParam);
        // Null is returned both when the service finds nothing at all and when it has no entry for
        // this file id.
        if (CollectionUtils.isEmpty(timeZoneScheduleMap)){
            return null;
        }
        List<DynamicObject> list = timeZoneScheduleMap.get(attFileBoId);
        if (CollectionUtils.isEmpty(list)){
            return null;
        }
        // Only the first row is returned, in the order the service supplies; any further rows for
        // the same day are ignored.
        return list.get(0);
    }



}
