/*
 * Serves sign-card data for attendance: it builds per-day views of shifts and effective card
 * points, runs or dispatches card matching, creates automatic supplementary sign cards for
 * employees who join or leave in a range, and imports, invalidates and queries raw sign cards. The
 * read paths start from an employee or from attendance file bo ids. They resolve the attendance
 * mode version that covers each date, read the shift, then fill string-keyed maps from once-card
 * or multi-card rows. Matching either runs in-process through CardMatchServiceImpl over a
 * MatchTaskVo preloaded with schedules, rules, shifts and cards, or saves a task row and hands
 * sharded sub-tasks to the scheduler. The automatic supplement path goes from employee to
 * attendance file, plan, rule and shift must-sign points, and saves the resulting cards tagged
 * SOURCE_AUTO_ID.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchIntersectionExtPlugin;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchTaskParam;
import kd.wtc.wtbs.business.auth.HRAuthUtil;
import kd.wtc.wtbs.business.auth.WTCDataPermissionServiceImpl;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.business.model.PersonHasBillVo;
import kd.wtc.wtbs.business.person.WTCAssignmentQuerySupport;
import kd.wtc.wtbs.business.person.WTCEmployeeQuerySupport;
import kd.wtc.wtbs.business.servicehelper.WTCServiceHelper;
import kd.wtc.wtbs.business.shift.ShiftService;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.common.WTCSource;
import kd.wtc.wtbs.business.task.concurrencyctrl.TaskConcurrencyCtrlHelper;
import kd.wtc.wtbs.business.task.dispatch.WTCTaskDispatchRequest;
import kd.wtc.wtbs.business.timeline.WTCTimeLineService;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.applybill.ruleengine.PlanRuleEngineService;
import kd.wtc.wtbs.business.web.evaluation.EvaluationServiceHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.enums.AttModeEnum;
import kd.wtc.wtbs.common.enums.bill.PlanSceneEnum;
import kd.wtc.wtbs.common.enums.signcard.SupplementModeEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.model.bill.PlanRuleEngineInParam;
import kd.wtc.wtbs.common.model.bill.PlanRuleEngineOutParam;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.evaluation.ShiftDetail;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.SignCardDTO;
import kd.wtc.wtbs.common.model.sign.SignCardDailyResp;
import kd.wtc.wtbs.common.model.sign.TimeSeq;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCOrgUnitServiceHelper;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.MapUtils;
import kd.wtc.wtbs.wtom.common.rpc.OtDutyDateStartEndTime;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHisHelper;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.common.sign.constants.SignCardKDString;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.TaskSummaryVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;
import kd.wtc.wtpm.vo.suppleapply.FilePlanRuleDto;

/**
 * Implements CardMatchConstants so its constants, such as SOURCE_AUTO_ID, can be used unqualified.
 * The only fields are static finals, so an instance carries no state between calls.
 */
public class SignCardService implements CardMatchConstants {
    private static final Log LOG = LogFactory.getLog(SignCardService.class);
    /**
     * Shared helper for the sign-card entity, used by the automatic supplement task to find file
     * versions that already have auto-sourced cards; the other methods build their own helper for
     * the same entity.
     */
    private static final HRBaseServiceHelper SIGNCARD_HELPER = new HRBaseServiceHelper("wtpm_signcard");

    /**
     * Builds one employee's per-day shift and card view. getShiftInfo first puts a map into result
     * for every date (shift data or a message) and returns details only for dates with a shift.
     * For each of those dates the mode is looked up and card points are added to the map already
     * stored under that date, so dates without a shift keep only their message.
     */
    @Deprecated
    public Map<Date, Map<String, Object>> getShiftAndSignCardDetail(Long employeeId, Date startDate, Date endDate) {
        Map<Date, Map<String, Object>> result = new HashMap<>(4);
        Map<Date, List<ShiftDetail>> shiftDetailMap = getShiftInfo(employeeId, startDate, endDate, result);
        if (MapUtils.isEmpty(shiftDetailMap)) {
            return result;
        }
        for (Map.Entry<Date, List<ShiftDetail>> entry : shiftDetailMap.entrySet()) {
            Date shiftDate = entry.getKey();
            List<ShiftDetail> shiftDetails = entry.getValue();
            String attMode = getAttModeInfo(shiftDate, employeeId);
            // Both filters match one day's card for this employee; the mode-specific helpers read
            // a single row with them.
            QFilter[] qFilters = {new QFilter("shiftdate", "=", shiftDate), new QFilter("employee", "=", employeeId)};
            getEffectiveCardInfoByAttMode(result, shiftDetails, shiftDate, qFilters, attMode);
        }
        return result;
    }

    /**
     * Batch variant keyed by attendance file bo id. Start and end dates are sorted separately so
     * that one shift query covers the earliest start to the latest end of all entries. Example:
     * entries covering days 1–5 and days 3–10 give a single query for days 1–10. The request needs
     * at least one entry, because the bounds are read by index. An entry with a null start or end
     * makes the loop return null, discarding the maps already built for earlier entries.
     */
    @Deprecated
    public Map<Long, Map<Date, Map<String, Object>>> getSignCardDetailByAttFileBoIds(Map<Long, Map<String, Date>> req) {
        Map<Long, Map<Date, Map<String, Object>>> result = new HashMap<>(4);
        List<Date> startDateList = new ArrayList<>(2);
        List<Date> endDateList = new ArrayList<>(2);
        List<Long> attFileBoIds = new ArrayList<>(req.size());
        for (Map.Entry<Long, Map<String, Date>> entry : req.entrySet()) {
            startDateList.add(entry.getValue().get("startdate"));
            endDateList.add(entry.getValue().get("enddate"));
            attFileBoIds.add(entry.getKey());
        }
        // A missing date sorts away from the bound it would give, so the loop below reaches it.
        startDateList.sort(Comparator.nullsLast(Date::compareTo));
        endDateList.sort(Comparator.nullsFirst(Date::compareTo));
        DutyShiftResponse dutyShifts = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(attFileBoIds, startDateList.get(0), endDateList.get(endDateList.size() - 1));
        for (Map.Entry<Long, Map<String, Date>> entry : req.entrySet()) {
            long attFileBoId = entry.getKey();
            Date startDate = entry.getValue().get("startdate");
            Date endDate = entry.getValue().get("enddate");
            if (null == startDate || null == endDate) {
                LOG.warn("getSignCardDetailByAttFileBoIds, date is empty");
                return null;
            }
            Map<Date, Map<String, Object>> singleResult = new HashMap<>(4);
            // When no shift details come back, singleResult is still stored and then holds only
            // the message entries that getShiftInfoByAttFileBoId wrote.
            Map<Date, List<ShiftDetail>> shiftDetailMap = getShiftInfoByAttFileBoId(dutyShifts, attFileBoId, startDate, endDate, singleResult);
            if (MapUtils.isEmpty(shiftDetailMap)) {
                result.put(attFileBoId, singleResult);
            } else {
                for (Map.Entry<Date, List<ShiftDetail>> shiftEntry : shiftDetailMap.entrySet()) {
                    Date shiftDate = shiftEntry.getKey();
                    List<ShiftDetail> shiftDetails = shiftEntry.getValue();
                    String attMode = getAttModeInfoByAttFileBoId(shiftDate, attFileBoId);
                    QFilter[] qFilters = new QFilter[2];
                    qFilters[0] = new QFilter("shiftdate", "=", shiftDate);
                    // Filters on attfile.boid because this variant has no employee id.
                    qFilters[1] = new QFilter("attfile.boid", "=", attFileBoId);
                    getEffectiveCardInfoByAttMode(singleResult, shiftDetails, shiftDate, qFilters, attMode);
                }
                result.put(attFileBoId, singleResult);
            }
        }
        return result;
    }

    /**
     * Adds the card part for one date to the map stored under shiftDate, which must already exist;
     * it does, because callers only pass dates that are keys of the returned detail map. A null
     * detail list or a null mode leaves the map unchanged. NO_CARD records only the type.
     * ONES_CARD adds the single point as yyyy-MM-dd HH:mm:ss with the device address and preset
     * fields. MANY_CARD delegates to getMultiCardInfo. Any other mode adds nothing.
     */
    private void getEffectiveCardInfoByAttMode(Map<Date, Map<String, Object>> result, List<ShiftDetail> shiftDetails, Date shiftDate, QFilter[] qFilters, String attMode) {
        if (null == shiftDetails || HRStringUtils.isEmpty(attMode)) {
            return;
        }
        Map<String, Object> data = result.get(shiftDate);
        if (AttModeEnum.NO_CARD.getCode().equals(attMode)) {
            data.put("type", AttModeEnum.NO_CARD.getCode());
        } else if (AttModeEnum.ONES_CARD.getCode().equals(attMode)) {
            data.put("type", AttModeEnum.ONES_CARD.getCode());
            HRBaseServiceHelper onceCardHelper = new HRBaseServiceHelper("wtpm_oncecard");
            // Without a once-card row the map keeps "type" but gets no "sign" key.
            DynamicObject onceCard = onceCardHelper.queryOne("oncepoint,device.address,presetbiz1,presetbiz2", qFilters);
            if (!HRObjectUtils.isEmpty(onceCard)) {
                Date oncePoint = onceCard.getDate("oncepoint");
                data.put("sign", WTCDateUtils.date2Str(oncePoint, "yyyy-MM-dd HH:mm:ss"));
                data.put("signaddress", onceCard.getString("device.address"));
                data.put("presetbiz1", onceCard.getString("presetbiz1"));
                data.put("presetbiz2", onceCard.getString("presetbiz2"));
            }
        } else if (AttModeEnum.MANY_CARD.getCode().equals(attMode)) {
            data.put("type", AttModeEnum.MANY_CARD.getCode());
            getMultiCardInfo(shiftDetails, data, qFilters, shiftDate);
        }
    }

    /**
     * Reads the day's multi-card and writes a list under "sign". The "offshift" string written
     * earlier picks the layout. "true" yields the first and last entries through
     * getMultiCardForOffShift. Anything else yields one map per shift detail, holding the need
     * flags and, where a flag is set, the entry matched on its must-sign point. A missing card or
     * an empty entry list leaves "sign" unset.
     */
    private void getMultiCardInfo(List<ShiftDetail> shiftDetails, Map<String, Object> data, QFilter[] qFilters, Date shiftDate) {
        HRBaseServiceHelper multiCardHelper = new HRBaseServiceHelper("wtpm_multicard");
        DynamicObject multiCard = multiCardHelper.loadDynamicObject(qFilters);
        if (HRObjectUtils.isEmpty(multiCard)) {
            return;
        }
        DynamicObjectCollection multiEntry = multiCard.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(multiEntry)) {
            return;
        }
        String offShiftStr = (String) data.get("offshift");
        List<Map<String, String>> signCardList = new ArrayList<>(shiftDetails.size());
        // Boolean.parseBoolean reads a missing "offshift" (null) as false, so the per-detail
        // layout is the default.
        if (Boolean.parseBoolean(offShiftStr)) {
            getMultiCardForOffShift(multiEntry, signCardList);
        } else {
            for (ShiftDetail detail : shiftDetails) {
                // The check date is set before fillStartWork and fillEndWork read the absolute
                // start and end points. This is the same order used wherever shift sequences are
                // built in this class.
                detail.setCheckDate(shiftDate);
                Map<String, String> signCard = new HashMap<>(16);
                // The need flags are stored as the strings "true"/"false". Point fields are added
                // only when the flag is true and an entry with an equal must-sign point exists.
                signCard.put("needsignon", String.valueOf(detail.isWorkTimeStart()));
                if (detail.isWorkTimeStart()) {
                    fillStartWork(signCard, detail, multiEntry);
                }
                signCard.put("needsignoff", String.valueOf(detail.isWorkTimeEnd()));
                if (detail.isWorkTimeEnd()) {
                    fillEndWork(signCard, detail, multiEntry);
                }
                signCardList.add(signCard);
            }
        }
        data.put("sign", signCardList);
    }

    /**
     * For a day off, reports the first entry as sign-on and the last entry as sign-off, whatever
     * their must-sign points. With a single entry both maps come from the same row, so the list
     * holds two maps with the same point. get(0) is read unconditionally, so callers pass a
     * non-empty collection.
     */
    private void getMultiCardForOffShift(DynamicObjectCollection multiEntry, List<Map<String, String>> signCardList) {
        DynamicObject start = multiEntry.get(0);
        if (!HRObjectUtils.isEmpty(start)) {
            Map<String, String> signOnCard = new HashMap<>(16);
            // An entry with no effective point gives hassignedon "false" and an empty signon
            // string rather than a missing key.
            signOnCard.put("hassignedon", String.valueOf(null != start.getDate("effectivepoint")));
            signOnCard.put("signon", null == start.getDate("effectivepoint") ? "" : WTCDateUtils.date2Str(start.getDate("effectivepoint"), "yyyy-MM-dd HH:mm:ss"));
            signOnCard.put("signonaddress", start.getString("device.address"));
            signOnCard.put("presetbiz1", start.getString("presetbiz1"));
            signOnCard.put("presetbiz2", start.getString("presetbiz2"));
            signCardList.add(signOnCard);
        }
        DynamicObject end = multiEntry.get(multiEntry.size() - 1);
        if (!HRObjectUtils.isEmpty(end)) {
            Map<String, String> signOffCard = new HashMap<>(16);
            signOffCard.put("hassignedoff", String.valueOf(null != end.getDate("effectivepoint")));
            signOffCard.put("signoff", null == end.getDate("effectivepoint") ? "" : WTCDateUtils.date2Str(end.getDate("effectivepoint"), "yyyy-MM-dd HH:mm:ss"));
            signOffCard.put("signoffaddress", end.getString("device.address"));
            signOffCard.put("presetbiz1", end.getString("presetbiz1"));
            signOffCard.put("presetbiz2", end.getString("presetbiz2"));
            signCardList.add(signOffCard);
        }
    }

    /**
     * Finds the entry whose mustpoint equals the detail's absolute shift end to the millisecond,
     * then copies its effective point, device address and preset fields into signCard; the first
     * equal entry wins. Example: an end of 18:00:00 matches an entry at 18:00:00 but not one at
     * 18:00:01. If nothing matches, or either date is null, signCard keeps only the needsignoff
     * flag set by the caller.
     */
    private void fillEndWork(Map<String, String> signCard, ShiftDetail detail, DynamicObjectCollection multiEntry) {
        if (CollectionUtils.isEmpty(multiEntry)) {
            return;
        }
        Date mustSignPoint = detail.getAbsoluteShiftEndDate();
        for (DynamicObject entry : multiEntry) {
            if (null != entry) {
                Date must = entry.getDate("mustpoint");
                if (null != must && null != mustSignPoint && must.compareTo(mustSignPoint) == 0) {
                    signCard.put("mustsignpoint", WTCDateUtils.date2Str(mustSignPoint, "yyyy-MM-dd HH:mm:ss"));
                    Date effectivePoint = entry.getDate("effectivepoint");
                    signCard.put("hassignedoff", String.valueOf(null != effectivePoint));
                    signCard.put("signoff", null == effectivePoint ? "" : WTCDateUtils.date2Str(effectivePoint, "yyyy-MM-dd HH:mm:ss"));
                    signCard.put("signoffaddress", entry.getString("device.address"));
                    signCard.put("presetbiz1", entry.getString("presetbiz1"));
                    signCard.put("presetbiz2", entry.getString("presetbiz2"));
                    return;
                }
            }
        }
    }

    /**
     * Mirror of fillEndWork for sign-on: it matches on the absolute shift start and writes the
     * signon keys. Both methods write the same presetbiz1/presetbiz2 keys. When a detail needs
     * both sign-on and sign-off, fillEndWork runs second, so the end entry's preset values replace
     * the start entry's.
     */
    private void fillStartWork(Map<String, String> signCard, ShiftDetail detail, DynamicObjectCollection multiEntry) {
        if (CollectionUtils.isEmpty(multiEntry)) {
            return;
        }
        Date mustSignPoint = detail.getAbsoluteShiftStartDate();
        for (DynamicObject entry : multiEntry) {
            if (null != entry) {
                Date must = entry.getDate("mustpoint");
                if (null != must && null != mustSignPoint && must.compareTo(mustSignPoint) == 0) {
                    Date effectivePoint = entry.getDate("effectivepoint");
                    signCard.put("mustsignpoint", WTCDateUtils.date2Str(mustSignPoint, "yyyy-MM-dd HH:mm:ss"));
                    signCard.put("hassignedon", String.valueOf(null != effectivePoint));
                    signCard.put("signon", null == effectivePoint ? "" : WTCDateUtils.date2Str(effectivePoint, "yyyy-MM-dd HH:mm:ss"));
                    signCard.put("signonaddress", entry.getString("device.address"));
                    signCard.put("presetbiz1", entry.getString("presetbiz1"));
                    signCard.put("presetbiz2", entry.getString("presetbiz2"));
                    return;
                }
            }
        }
    }

    /**
     * Resolves the attendance mode code in force on shiftDate for an employee. It takes the first
     * attendance file returned for that day without a permission check, loads that file bo's mode
     * schedule, and picks the first version whose start and end enclose the date. Returns null
     * when no file, schedule or covering version exists, and getEffectiveCardInfoByAttMode then
     * skips the date.
     */
    private String getAttModeInfo(Date shiftDate, Long employeeId) {
        String attMode = null;
        AttFileQueryParam param = new AttFileQueryParam(shiftDate, shiftDate);
        param.setProperties(AttFileQueryParam.baseProperties);
        param.setEmployeeId(employeeId);
        param.setAuthCheck(Boolean.FALSE);
        List<DynamicObject> attFiles = AttFileQueryServiceImpl.getInstance().queryAttFiles(param);
        if (CollectionUtils.isEmpty(attFiles)) {
            LOG.info("getSignCardDetail, employeeId:{}, date:{},未找到考勤档案信息", employeeId, shiftDate);
            return null;
        }
        // Only the first returned file is used; any other file of that employee on the same day is
        // ignored.
        long attFileBoId = attFiles.get(0).getLong("boid");
        List<Long> attFileBoIds = new ArrayList<>(1);
        attFileBoIds.add(attFileBoId);
        AttFileScheduleQueryParam modeParam = new AttFileScheduleQueryParam();
        modeParam.setFileBoIdSet(new HashSet<>(attFileBoIds));
        Map<Long, List<DynamicObject>> attModeMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleConfig.MODE, modeParam);
        if (attModeMap == null) {
            LOG.warn("getSignCardDetail, employeeId:{}, date:{},未找到考勤方式", employeeId, shiftDate);
            return null;
        }
        List<DynamicObject> modeEntry = attModeMap.get(attFileBoId);
        if (CollectionUtils.isEmpty(modeEntry)) {
            LOG.warn("getSignCardDetail, employeeId:{}, date:{},未找到考勤方式", employeeId, shiftDate);
            return null;
        }
        for (DynamicObject mode : modeEntry) {
            // Both bounds are inclusive, so a version ending on the shift date still applies. A
            // version with a null start or end is never chosen.
            if (mode.getDate("startdate") != null && mode.getDate("startdate").compareTo(shiftDate) <= 0 && mode.getDate("enddate") != null && mode.getDate("enddate").compareTo(shiftDate) >= 0) {
                attMode = mode.getString(AttFileScheduleConfig.MODE.getKey());
                break;
            }
        }
        return attMode;
    }

    /**
     * Same version lookup as getAttModeInfo, but starting from a known file bo id, so no
     * attendance file query is made. It issues one schedule query per call, which means one per
     * shift date in getSignCardDetailByAttFileBoIds.
     */
    private String getAttModeInfoByAttFileBoId(Date shiftDate, Long attFileBoId) {
        String attMode = null;
        List<Long> attFileBoIds = new ArrayList<>(1);
        attFileBoIds.add(attFileBoId);
        AttFileScheduleQueryParam modeParam = new AttFileScheduleQueryParam();
        modeParam.setFileBoIdSet(new HashSet<>(attFileBoIds));
        Map<Long, List<DynamicObject>> attModeMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleConfig.MODE, modeParam);
        if (attModeMap == null) {
            LOG.warn("getSignCardDetail, attFileBoId:{}, date:{},未找到考勤方式", attFileBoId, shiftDate);
            return null;
        }
        List<DynamicObject> modeEntry = attModeMap.get(attFileBoId);
        if (CollectionUtils.isEmpty(modeEntry)) {
            LOG.warn("getSignCardDetail, attFileBoId:{}, date:{},未找到考勤方式", attFileBoId, shiftDate);
            return null;
        }
        for (DynamicObject mode : modeEntry) {
            if (mode.getDate("startdate") != null && mode.getDate("startdate").compareTo(shiftDate) <= 0 && mode.getDate("enddate") != null && mode.getDate("enddate").compareTo(shiftDate) >= 0) {
                attMode = mode.getString(AttFileScheduleConfig.MODE.getKey());
                break;
            }
        }
        return attMode;
    }

    /**
     * Loads every attendance file of the employee valid in the range and fetches their shifts in
     * one call. For each day it stores under result either a map with the shift sequences or a
     * message map. The first file bo in query order that has a shift on a day supplies it, so
     * overlapping files never both contribute. Returns the filtered details per day. When there is
     * no file or no shift detail map it returns an empty map, and the message is stored only under
     * startDate.
     */
    private Map<Date, List<ShiftDetail>> getShiftInfo(Long employeeId, Date startDate, Date endDate, Map<Date, Map<String, Object>> result) {
        Map<Date, List<ShiftDetail>> map = new HashMap<>(8);
        AttFileQueryParam param = new AttFileQueryParam(startDate, endDate);
        param.setProperties("boid");
        param.setEmployeeId(employeeId);
        param.setAuthCheck(Boolean.FALSE);
        List<DynamicObject> attFiles = AttFileQueryServiceImpl.getInstance().queryAttFiles(param);
        Map<String, Object> message = new HashMap<>(16);
        if (null != attFiles && !CollectionUtils.isEmpty(attFiles)) {
            List<Long> attFileBoIds = attFiles.stream().map(dy -> {
                return dy.getLong("boid");
            }).collect(Collectors.toList());
            DutyShiftResponse dutyShifts = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(attFileBoIds, startDate, endDate);
            // A null detail map means no shift data for any file, so the whole range is answered
            // by one message under startDate.
            if (null == dutyShifts.getShiftDetailMap()) {
                message.put("message", "shift id is not set");
                result.put(startDate, message);
                LOG.info("getSignCardDetail, employeeId:{}, startDate:{}, endDate:{},未找到班次信息", new Object[]{employeeId, startDate, endDate});
                return Collections.emptyMap();
            }
            List<Date> allDates = WTCDateUtils.getDays(startDate, endDate);
            for (Date date : allDates) {
                boolean haveShift = false;
                Map<String, Object> data = new HashMap<>(16);
                for (Long attFileBoId : attFileBoIds) {
                    Optional<Shift> shifts = dutyShifts.getCurrShiftHis(attFileBoId.longValue(), date);
                    if (!shifts.isPresent()) {
                        continue;
                    }
                    Shift shift = shifts.get();
                    data.put("attfileboid", attFileBoId);
                    // "offshift" is "true" only when the shift is an off shift and also flagged
                    // off-non-plan; an ordinary off day reports "false".
                    data.put("offshift", (!shift.isOff() || !shift.getOffNonPlan()) ? "false" : "true");
                    List<ShiftDetail> shiftDetails = shift.getShiftDetailList();
                    // Details with out-work type "B" are dropped before the sequence list and the
                    // returned details are built, so neither the view nor the card lookup sees
                    // them.
                    shiftDetails = shiftDetails.stream().filter(detail -> {
                        return !StringUtils.equals(detail.getOutWorkType(), "B");
                    }).collect(Collectors.toList());
                    List<Map<String, String>> shiftSeqList = new ArrayList<>(shiftDetails.size());
                    for (ShiftDetail detail : shiftDetails) {
                        Map<String, String> shiftSeq = new HashMap<>(4);
                        detail.setCheckDate(date);
                        shiftSeq.put("start", WTCDateUtils.date2Str(detail.getAbsoluteShiftStartDate(), "yyyy-MM-dd HH:mm:ss"));
                        shiftSeq.put("end", WTCDateUtils.date2Str(detail.getAbsoluteShiftEndDate(), "yyyy-MM-dd HH:mm:ss"));
                        shiftSeqList.add(shiftSeq);
                    }
                    map.put(date, shiftDetails);
                    data.put("shift", shiftSeqList);
                    result.put(date, data);
                    haveShift = true;
                    break;
                }
                // The same message map instance is stored under every date that has no shift, so
                // all such dates share one object.
                if (!haveShift) {
                    message.put("message", "shift scheduling is not set");
                    result.put(date, message);
                    LOG.info("getSignCardDetail, employeeId:{}, date:{},未找到班次信息", employeeId, date);
                }
            }
            return map;
        }
        LOG.info("getSignCardDetail, employeeId:{}, startDate:{}, endDate:{},未找到档案信息", new Object[]{employeeId, startDate, endDate});
        message.put("message", "attfilebase is not found");
        result.put(startDate, message);
        return Collections.emptyMap();
    }

    /**
     * Per-file version of getShiftInfo working on an already fetched shift response. Each sequence
     * also carries isWorkTimeStart and isWorkTimeEnd, and the day map records the shift id and
     * name. Dates without a shift get the shared message map.
     */
    private Map<Date, List<ShiftDetail>> getShiftInfoByAttFileBoId(DutyShiftResponse dutyShifts, Long attFileBoId, Date startDate, Date endDate, Map<Date, Map<String, Object>> singleResult) {
        Map<String, Object> message = new HashMap<>(16);
        Map<Date, List<ShiftDetail>> map = new HashMap<>(8);
        // The check is on the shared batch response, so when it has no detail map every file in
        // the batch takes this early return.
        if (null == dutyShifts.getShiftDetailMap()) {
            message.put("message", "shift id is not set");
            singleResult.put(startDate, message);
            LOG.info("getShiftInfoByAttFileBoId, attFileBoId:{}, startDate:{}, endDate:{},未找到班次信息", new Object[]{attFileBoId, startDate, endDate});
            return Collections.emptyMap();
        }
        List<Date> allDates = WTCDateUtils.getDays(startDate, endDate);
        for (Date date : allDates) {
            boolean haveShift = false;
            Map<String, Object> data = new HashMap<>(16);
            Optional<Shift> shifts = dutyShifts.getCurrShiftHis(attFileBoId.longValue(), date);
            if (shifts.isPresent()) {
                LOG.info("getShiftInfoByAttFileBoId, shiftId:{}", shifts.get().getId());
                Shift shift = shifts.get();
                data.put("shiftid", shift.getId());
                data.put("attfileboid", attFileBoId);
                data.put("shiftname", shift.getName());
                data.put("offshift", (!shift.isOff() || !shift.getOffNonPlan()) ? "false" : "true");
                List<ShiftDetail> shiftDetails = shift.getShiftDetailList();
                shiftDetails = shiftDetails.stream().filter(detail -> {
                    return !StringUtils.equals(detail.getOutWorkType(), "B");
                }).collect(Collectors.toList());
                List<Map<String, String>> shiftSeqList = new ArrayList<>(shiftDetails.size());
                for (ShiftDetail detail : shiftDetails) {
                    Map<String, String> shiftSeq = new HashMap<>(4);
                    detail.setCheckDate(date);
                    shiftSeq.put("start", WTCDateUtils.date2Str(detail.getAbsoluteShiftStartDate(), "yyyy-MM-dd HH:mm:ss"));
                    shiftSeq.put("end", WTCDateUtils.date2Str(detail.getAbsoluteShiftEndDate(), "yyyy-MM-dd HH:mm:ss"));
                    shiftSeq.put("isWorkTimeEnd", String.valueOf(detail.isWorkTimeEnd()));
                    shiftSeq.put("isWorkTimeStart", String.valueOf(detail.isWorkTimeStart()));
                    shiftSeqList.add(shiftSeq);
                }
                map.put(date, shiftDetails);
                data.put("shift", shiftSeqList);
                singleResult.put(date, data);
                haveShift = true;
            }
            if (!haveShift) {
                message.put("message", "shift scheduling is not set");
                singleResult.put(date, message);
                LOG.info("getSignCardDetail, attFileBoId:{}, date:{},未找到班次信息", attFileBoId, date);
            }
        }
        return map;
    }

    /**
     * Runs card matching in-process for the given employees and returns the filled task object.
     * triggerType 1 loads files by id and registers concurrency keys. triggerType 2 loads files by
     * bo id whose validity overlaps the range, with any attendance status and usable status "0" or
     * "-1". Any other value loads no files and returns early. Every data set is put on taskVo
     * before the per-employee loop, and singleAttMatch reads it from there.
     */
    public MatchTaskVo startMatch(Date startDate, Date endDate, Collection<Long> employeeIds, Collection<Long> attFileIds, int triggerType) {
        CardMatchServiceImpl cardMatchService = new CardMatchServiceImpl();
        MatchTaskVo taskVo = new MatchTaskVo();
        taskVo.setStartDate(startDate);
        taskVo.setEndDate(endDate);
        LocalDate localDateStart = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate localDateEnd = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        taskVo.setStart(localDateStart);
        taskVo.setEnd(localDateEnd);
        taskVo.setAttFileIds(new HashSet<>(2));
        taskVo.setAttFileBoIds(new HashSet<>(2));
        taskVo.setEmployeeIds(new HashSet<>(2));
        // The match loop at the end iterates employeeIds as given, not the employees found on the
        // loaded files.
        taskVo.getEmployeeIds().addAll(employeeIds);
        List<DynamicObject> attFileList = new ArrayList<>(2);
        if (triggerType == 1) {
            attFileList = AttFileQueryServiceImpl.getInstance().queryAttFileByIds(null, new ArrayList<>(attFileIds));
        } else if (triggerType == 2) {
            AttFileQueryParam queryParam = new AttFileQueryParam();
            queryParam.setqFilter(new QFilter("bsed", "<=", taskVo.getEndDate()).and("bsled", ">=", taskVo.getStartDate()));
            queryParam.setAuthCheck(Boolean.FALSE);
            queryParam.setSetBoIds(new HashSet<>(attFileIds));
            queryParam.setAttStatus(null);
            queryParam.setUsableStatus(Sets.newHashSet(new String[]{"0", "-1"}));
            attFileList = AttFileQueryServiceImpl.getInstance().queryAttFiles(queryParam);
        }
        // With no files the task returns with dates and ids set but no schedules loaded.
        if (CollectionUtils.isEmpty(attFileList)) {
            return taskVo;
        }
        Set<Long> attFileBoIds = new HashSet<>(attFileList.size());
        TaskSummaryVo summary = new TaskSummaryVo();
        Map<Long, List<DynamicObject>> employeeAttFileMap = new HashMap<>(2);
        // Each file adds its id and bo id and is appended to its employee's list, so several
        // versions of one employee stay in query order in employeeAttFileMap.
        for (DynamicObject attFile : attFileList) {
            attFileBoIds.add(attFile.getLong("boid"));
            taskVo.getAttFileIds().add(attFile.getLong("id"));
            taskVo.getAttFileBoIds().add(attFile.getLong("boid"));
            List<DynamicObject> attFiles = employeeAttFileMap.get(attFile.getLong("employee_id"));
            if (CollectionUtils.isEmpty(attFiles)) {
                List<DynamicObject> fileList = new ArrayList<>(1);
                fileList.add(attFile);
                employeeAttFileMap.put(attFile.getLong("employee_id"), fileList);
            } else {
                attFiles.add(attFile);
                employeeAttFileMap.put(attFile.getLong("employee_id"), attFiles);
            }
        }
        summary.setAttFileBoIds(attFileBoIds);
        summary.setEmployeeIds(new HashSet<>(taskVo.getEmployeeIds()));
        taskVo.setEmployeeAttFileMap(employeeAttFileMap);
        AttFileScheduleQueryParam param = new AttFileScheduleQueryParam();
        param.setFileBoIdSet(attFileBoIds);
        taskVo.setAttFileBoIds(attFileBoIds);
        Map<Long, List<DynamicObject>> attModeMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleConfig.MODE, param);
        // A null mode map stops preparation, and no employee is matched.
        if (attModeMap == null) {
            return taskVo;
        }
        taskVo.setAttModeMap(attModeMap);
        Map<Long, List<DynamicObject>> attCardMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleConfig.CARD, param);
        taskVo.setAttCardMap(attCardMap);
        // setLoad(TRUE) is switched on only after the mode and card queries, so only the time-zone
        // query uses it. param is shared, so moving this line earlier would change those queries
        // too.
        param.setLoad(Boolean.TRUE);
        Map<Long, List<DynamicObject>> timeZoneMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleConfig.TZ, param);
        taskVo.setTimeZoneMap(timeZoneMap);
        // Shift, rule, card and point-tag data are loaded for a window widened with getCustomDate
        // by -2 and 2 around the requested dates; taskVo keeps the original start and end.
        Date shiftStart = WTCDateUtils.getCustomDate(taskVo.getStartDate(), -2);
        Date shiftEnd = WTCDateUtils.getCustomDate(taskVo.getEndDate(), 2);
        LocalDate shiftStartLocal = WTCDateUtils.toLocalDate(shiftStart);
        LocalDate shiftEndLocal = WTCDateUtils.toLocalDate(shiftEnd);
        List<Long> attFileBoIdList = new ArrayList<>(taskVo.getAttFileBoIds());
        DutyShiftResponse dutyShifts = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(attFileBoIdList, shiftStart, shiftEnd);
        taskVo.setDutyShift(dutyShifts);
        Map<Long, List<DynamicObject>> ruleConfigMap = CardMatchHelper.getAllTakeRuleConfigs(shiftStart, shiftEnd);
        taskVo.setRuleConfigMap(ruleConfigMap);
        Map<Long, List<DynamicObject>> ruleMap = CardMatchHelper.getAllTakeRules(shiftStart, shiftEnd);
        taskVo.setRuleMap(ruleMap);
        Map<Long, List<DynamicObject>> shiftMap = CardMatchHelper.getAllShifts(shiftStart, shiftEnd);
        taskVo.setShiftMap(shiftMap);
        List<SignCard> allSignCards = CardMatchHelper.getAllSignCardsByEmployees(taskVo.getEmployeeIds(), shiftStartLocal, shiftEndLocal);
        // Cards are grouped by employee id so each employee's cards can be looked up directly.
        Map<Long, List<SignCard>> signCardMap = allSignCards.stream().collect(Collectors.groupingBy(SignCard::getEmployeeId));
        // Each employee's cards in time order, equal times by source, as batch matching sorts them.
        signCardMap.values().forEach(cards -> cards.sort(Comparator.comparing(SignCard::getSignPointUtc).thenComparing(SignCard::getSource)));
        taskVo.setSignCardMap(signCardMap);
        Map<Long, Map<LocalDate, Map<String, PointTagLog>>> pointTagMap = CardMatchHelper.getAllManualPointTag(taskVo, shiftStartLocal, shiftEndLocal);
        taskVo.setPointTagMap(pointTagMap);
        // getWorkEffectivePoints is called for the window's start with false and for its end with
        // true; both calls write into taskVo.
        CardMatchHelper.getWorkEffectivePoints(false, shiftStartLocal, taskVo.getEmployeeIds(), taskVo);
        CardMatchHelper.getWorkEffectivePoints(true, shiftEndLocal, taskVo.getEmployeeIds(), taskVo);
        taskVo.setSummary(summary);
        // The trigger type becomes two flags: 1 marks manual point tagging and 2 marks an ad
        // trigger. Either flag makes the quota pool refresh after matching.
        taskVo.setManualPointTag(1 == triggerType);
        taskVo.setFromAdTrigger(2 == triggerType);
        CardMatchHelper.getAllVaApplyBills(taskVo);
        CardMatchHelper.getAllTpApplyBills(taskVo);
        // Overtime bills are fetched by service and method name and cast without a check. Their
        // range is the original dates, not the widened window.
        Map<Long, Map<Date, OtDutyDateStartEndTime>> otApplyBills = (Map) WTCServiceHelper.invokeWtcWtomBizService("IOverTimeApplyBillService", "queryDutyDateMaxAndMinTime", new Object[]{taskVo.getEmployeeIds(), taskVo.getStartDate(), taskVo.getEndDate()});
        taskVo.setOtApplyMap(otApplyBills);
        // One plugin proxy is created per task and stored on taskVo, so every employee's match
        // shares it.
        WTCPluginProxy<CardMatchIntersectionExtPlugin> intersectionExtInstance = WTCPluginProxyFactory.create(null, CardMatchIntersectionExtPlugin.class, "kd.sdk.wtc.wtpm.business.cardmatch.CardMatchIntersectionExtPlugin", null);
        taskVo.setIntersectionExtPluginProxy(intersectionExtInstance);
        Set<Long> allAttFileBoIds = taskVo.getAttFileBoIds();
        // Fresh global ids identify this run for concurrency control; the sub task id is the one
        // the finally block releases.
        Long taskId = DB.genGlobalLongId();
        Long subTaskId = DB.genGlobalLongId();
        Set<Long> concurrencyExcludeBoIdSet = new HashSet<>(4);
        // Only manual triggers register running keys. The bo ids returned by getRunningKeyList are
        // added to taskVo's concurrency exclusion set.
        if (1 == triggerType) {
            concurrencyExcludeBoIdSet = TaskConcurrencyCtrlHelper.getInstance().getRunningKeyList("wtpm_matchtask", new ArrayList<>(allAttFileBoIds), taskId, subTaskId);
        }
        if (WTCCollections.isNotEmpty(concurrencyExcludeBoIdSet)) {
            Set<Long> excludeForConcurrentMatchFileBoIdSet = taskVo.getExcludeForConcurrencyMatchFileBoIdSet();
            excludeForConcurrentMatchFileBoIdSet.addAll(concurrencyExcludeBoIdSet);
        }
        // try/finally releases this sub task's concurrency record even if validation or an
        // employee's match throws. For trigger type 2 nothing was registered, so nothing is
        // released.
        try {
            CardMatchHelper.setArchiveControlValidateResult(taskVo);
            for (Long l : employeeIds) {
                long employeeId = l;
                cardMatchService.singleAttMatch(employeeId, taskVo);
            }
        } finally {
            if (1 == triggerType) {
                TaskConcurrencyCtrlHelper.getInstance().deleteBySubTaskIds("wtpm_matchtask", Collections.singletonList(subTaskId));
            }
        }
        // The quota pool update runs after matching and outside the finally block, so it is
        // skipped when matching throws.
        if (taskVo.isManualPointTag() || taskVo.isFromAdTrigger()) {
            SupQuotaPoolTaskService.updateAdQuotaPool(startDate, endDate, taskVo.getEmployeeIds(), false);
        }
        return taskVo;
    }

    /**
     * Shortcut for one employee on one day. It delegates as trigger type 1 with a single file id,
     * so the file is loaded by id and concurrency keys apply.
     */
    public void startMatch(Date date, long employeeId, long attFileId) {
        List<Long> employeeIds = Lists.newArrayList(new Long[]{employeeId});
        List<Long> attFileIds = Lists.newArrayList(new Long[]{attFileId});
        startMatch(date, date, employeeIds, attFileIds, 1);
    }

    /**
     * Turns schedule parameters into a CardMatchTaskParam. A non-empty matchDays wins. Otherwise
     * explicit startDate and endDate are used, and when either is missing the default range from
     * getTaskDateRange applies. Example: matchDays "7" sets end to today's date and start to
     * addDays(end, -7). matchDays must be a numeric String; any other type fails the cast and
     * non-numeric text fails parseInt.
     */
    public CardMatchTaskParam getTaskParam(Map<String, Object> scheduleParam) {
        CardMatchTaskParam taskParam = new CardMatchTaskParam();
        Object matchDays = scheduleParam.get("matchDays");
        Object attOrgNumberSet = scheduleParam.get("attOrgNumberSet");
        Object adminOrgNumberSet = scheduleParam.get("adminOrgNumberSet");
        Object empNumberSet = scheduleParam.get("empNumberSet");
        Object startDateObj = scheduleParam.get("startDate");
        Object endDateObj = scheduleParam.get("endDate");
        Date endDate;
        Date startDate;
        if (matchDays != null && !matchDays.equals("")) {
            int days = Integer.parseInt((String) matchDays);
            endDate = WTCDateUtils.toDate(LocalDate.now());
            startDate = WTCDateUtils.addDays(endDate, -days);
        } else if (startDateObj == null || endDateObj == null) {
            Map<String, Date> dateMap = getTaskDateRange();
            startDate = dateMap.get("start");
            endDate = dateMap.get("end");
        } else {
            startDate = (Date) startDateObj;
            endDate = (Date) endDateObj;
        }
        taskParam.setStartDate(startDate);
        taskParam.setEndDate(endDate);
        // Number lists are comma-separated. trim applies only to the whole string, so "A, B"
        // yields "A" and " B", the second keeping its leading space.
        if (attOrgNumberSet != null && !attOrgNumberSet.equals("")) {
            String[] attOrgNumbers = ((String) attOrgNumberSet).trim().split(",");
            taskParam.setAttOrgNumberSet(Arrays.stream(attOrgNumbers).collect(Collectors.toSet()));
        }
        if (adminOrgNumberSet != null && !adminOrgNumberSet.equals("")) {
            String[] adminOrgNumbers = ((String) adminOrgNumberSet).trim().split(",");
            taskParam.setAdminOrgNumberSet(Arrays.stream(adminOrgNumbers).collect(Collectors.toSet()));
        }
        if (empNumberSet != null && !empNumberSet.equals("")) {
            String[] empNumbers = ((String) empNumberSet).trim().split(",");
            taskParam.setEmpNumberSet(Arrays.stream(empNumbers).collect(Collectors.toSet()));
        }
        // The task type is always the scheduled source, whatever the parameters hold.
        taskParam.setTaskType(WTCSource.SCHEDULE.code);
        return taskParam;
    }

    /**
     * Daily entry point. It matches the default range for all files, because an empty bo id set
     * adds no bo filter, as a scheduled task with an empty description.
     */
    public void startMatchScheduledTask() {
        Map<String, Date> dateMap = getTaskDateRange();
        Date startDate = dateMap.get("start");
        Date endDate = dateMap.get("end");
        LOG.info("取卡匹配定时任务开始执行,开始日期[{}]，结束日期[{}]", startDate, endDate);
        startMatch(startDate, endDate, Collections.EMPTY_SET, WTCSource.SCHEDULE.code, "");
    }

    /**
     * Wraps the arguments into a CardMatchTaskParam. attFileIds is stored as bo ids, so callers
     * pass file bo ids here.
     */
    public void startMatch(Date startDate, Date endDate, Set<Long> attFileIds, String source, String desc) {
        CardMatchTaskParam param = new CardMatchTaskParam();
        param.setStartDate(startDate);
        param.setEndDate(endDate);
        param.setAttFileBoIds(attFileIds);
        param.setTaskType(source);
        param.setTaskDesc(desc);
        startMatch(param);
    }

    /**
     * Asynchronous matching. It cuts both dates to day start, takes a new version number from the
     * match-result code rule, and saves an initial task row. It then queries the attendance files
     * in scope, keeps the newest version per bo, and passes each file's authority fields to
     * WTCDistributeTaskHelper, which shards sub-tasks and builds the main job. The method returns
     * once the job is dispatched.
     */
    public void startMatch(CardMatchTaskParam taskParam) {
        LOG.info("触发取卡匹配开始,request[{}]", taskParam.toString());
        Date startDate = WTCDateUtils.getDayStart(taskParam.getStartDate());
        Date endDate = WTCDateUtils.getDayStart(taskParam.getEndDate());
        WTCTaskRequestStd request = new WTCTaskRequestStd();
        String version = CodeRuleServiceHelper.getNumber("wtpm_matchresult", BusinessDataServiceHelper.newDynamicObject("wtpm_matchresult"), null);
        long taskId = saveInitTask(startDate, endDate, version, taskParam.getTaskDesc(), taskParam);
        request.setTaskId(taskId);
        request.setVersion(version);
        request.setCategory("wtpm_match");
        // A creator id of 0 falls back to user 1, and a blank task type falls back to the
        // scheduled source.
        request.setCreatorId(taskParam.getCreatorId() == 0 ? 1L : taskParam.getCreatorId());
        request.setSource(HRStringUtils.isEmpty(taskParam.getTaskType()) ? WTCSource.SCHEDULE.code : taskParam.getTaskType());
        request.setTrial(false);
        request.setStartDate(startDate);
        request.setEndDate(endDate);
        request.setAppId("wtpm");
        LOG.info("取卡匹配,查询考勤档案开始");
        AttFileQueryParam param = new AttFileQueryParam();
        // The validity filter reaches one day before startDate. Example: for a range starting on
        // day 10, a file whose bsled is day 9 is still included.
        param.setqFilter(new QFilter("bsed", "<=", endDate).and("bsled", ">=", WTCDateUtils.addDays(startDate, -1)));
        param.setAuthCheck(Boolean.FALSE);
        param.setProperties(HRAuthUtil.ATT_FILE_SHARD_TASK_PROPERTY);
        if (HRCollUtil.isNotEmpty(taskParam.getAttFileBoIds())) {
            param.setSetBoIds(taskParam.getAttFileBoIds());
        }
        // For non-scheduled tasks with bo ids, the bo filter is set again and the attendance
        // status filter is cleared, so those runs cover files of any status.
        if (!WTCSource.SCHEDULE.code.equals(taskParam.getTaskType()) && !CollectionUtils.isEmpty(taskParam.getAttFileBoIds())) {
            param.setSetBoIds(taskParam.getAttFileBoIds());
            param.setAttStatus(null);
            param.setAuthCheck(Boolean.FALSE);
        }
        // Each number filter is ANDed onto the QFilter instance returned by getqFilter, narrowing
        // the validity filter set above.
        if (HRCollUtil.isNotEmpty(taskParam.getAdminOrgNumberSet())) {
            param.getqFilter().and(new QFilter("adminorg.number", "in", taskParam.getAdminOrgNumberSet()));
        }
        if (HRCollUtil.isNotEmpty(taskParam.getAttOrgNumberSet())) {
            param.getqFilter().and(new QFilter("org.number", "in", taskParam.getAttOrgNumberSet()));
        }
        if (HRCollUtil.isNotEmpty(taskParam.getEmpNumberSet())) {
            param.getqFilter().and(new QFilter("empnumber", "in", taskParam.getEmpNumberSet()));
        }
        // Several versions of one file can overlap the range; only the one with the latest bsed is
        // kept, so each bo is dispatched once.
        List<DynamicObject> attFiles = filterManyAttFileBoNewestVersion(AttFileQueryServiceImpl.getInstance().queryAttFiles(param));
        LOG.info("取卡匹配,查询考勤档案返回,size={}", attFiles.size());
        List<Map<String, Object>> detail = HRAuthUtil.getAuthFieldByAttFileDynBatch(attFiles);
        request.setDetail(detail);
        LOG.info("取卡匹配定时任务,考勤档案入参 size[{}]", detail.size());
        request.setDetail(detail);
        Map<String, Object> paramMap = new HashMap<>(4);
        // The task id doubles as the "number" parameter of the job.
        paramMap.put("number", taskId);
        paramMap.put("name", ResManager.loadKDString("取卡匹配", "SignCardService_0", "wtc-wtpm-business", new Object[0]));
        request.setParams(paramMap);
        request.setExtParams(taskParam.getExtParams());
        List<WTCTaskDispatchRequest> subTaskDispatchRequestList = WTCDistributeTaskHelper.shardingSaveAndSlimReqStd(request);
        JobInfo mainTaskExecutorJobInfo = WTCDistributeTaskHelper.getMainTaskExecutorJobInfo(request, subTaskDispatchRequestList);
        // Any dispatch failure is rethrown as a KDBizException with a localized message; the
        // original exception is not attached to it.
        try {
            ScheduleServiceHelper.dispatch(mainTaskExecutorJobInfo);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("取卡匹配任务执行时出现错误。", "SignCardService_1", "wtc-wtpm-business", new Object[0]));
        }
    }

    // Keeps, per attendance file bo, only the version with the latest "bsed".
    private List<DynamicObject> filterManyAttFileBoNewestVersion(List<DynamicObject> manyBoAttFileList) {
        Map<Long, List<DynamicObject>> visibleAttFileBoCluster = manyBoAttFileList.stream().collect(Collectors.groupingBy(attFile -> {
            return attFile.getLong("boid");
        }));
        List<DynamicObject> visibleAttFileBoNewestVersionList = new ArrayList<>(visibleAttFileBoCluster.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : visibleAttFileBoCluster.entrySet()) {
            List<DynamicObject> sameBoAttFileList = entry.getValue();
            // Sorting ascending by bsed puts the newest version last. List.sort is stable, so
            // equal bsed values keep query order.
            sameBoAttFileList.sort(Comparator.comparing(dy -> {
                return dy.getDate("bsed");
            }));
            visibleAttFileBoNewestVersionList.add(sameBoAttFileList.get(sameBoAttFileList.size() - 1));
        }
        return visibleAttFileBoNewestVersionList;
    }

    /**
     * Default range for scheduled runs: end is yesterday at start of day in the system zone. The
     * two LocalDateTime bounds span the month's last day from its first to its last instant.
     * Yesterday's start-of-day falls between them only when yesterday is that last day. Otherwise
     * start equals end, and only yesterday is processed.
     */
    private Map<String, Date> getTaskDateRange() {
        LocalDate now = LocalDate.now();
        LocalDate yesterday = now.minusDays(1);
        Date endDate = Date.from(yesterday.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
        LocalDateTime yesterdayMin = LocalDateTime.of(yesterday.with(TemporalAdjusters.lastDayOfMonth()), LocalTime.MIN);
        LocalDateTime yesterdayMax = LocalDateTime.of(yesterday.with(TemporalAdjusters.lastDayOfMonth()), LocalTime.MAX);
        Date startDate = endDate;
        // On the last day of a month, widen the range back over the previous two months.
        if (yesterday.atStartOfDay().compareTo(yesterdayMin) >= 0 && yesterday.atStartOfDay().compareTo(yesterdayMax) <= 0) {
            // minusMonths clamps to the target month's last valid day before one day is added, so
            // the range begins the day after the same day-of-month two months back.
            LocalDate start = yesterday.minusMonths(2).plusDays(1);
            startDate = Date.from(start.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
        }
        Map<String, Date> result = new HashMap<>(4);
        result.put("start", startDate);
        result.put("end", endDate);
        return result;
    }

    /**
     * Saves the initial match-result row, using its id also as the task reference, and returns
     * that id. The org defaults to the HR root org. An explicit attendance org replaces it only if
     * it is in the org list loaded for view 26. Without one, a creator lacking all-org permission
     * gets the smallest permitted org id that is also in that list. Example: permitted [30, 12,
     * 50] with 12 and 50 in the list gives 12.
     */
    private long saveInitTask(Date startDate, Date endDate, String version, String desc, CardMatchTaskParam taskParam) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtpm_matchresult");
        Long id = DB.genGlobalLongId();
        DynamicObject result = new DynamicObject(MetadataServiceHelper.getDataEntityType("wtpm_matchresult"));
        result.set("id", id);
        result.set("task", id);
        long orgId = WTCOrgUnitServiceHelper.getHRDefaultRootOrgId();
        List<Long> allOrgList = OrgUnitServiceHelper.getAllOrgByViewId(26L, false);
        // An attOrgId outside the list keeps the root org without any message.
        if (null != taskParam && taskParam.getAttOrgId() > 0) {
            if (HRCollUtil.isNotEmpty(allOrgList) && allOrgList.contains(Long.valueOf(taskParam.getAttOrgId()))) {
                orgId = taskParam.getAttOrgId();
            }
        } else if (null != taskParam && taskParam.getAttOrgId() == 0 && taskParam.getCreatorId() > 0) {
            HasPermOrgResult orgResult = PermissionServiceHelper.getUserHasPermOrgs(taskParam.getCreatorId());
            if (null != orgResult && !orgResult.hasAllOrgPerm() && orgResult.getHasPermOrgs() != null) {
                List<Long> orgList = orgResult.getHasPermOrgs();
                if (HRCollUtil.isNotEmpty(orgList)) {
                    List<Long> permOrgsInView = orgList.stream().filter(allOrgList::contains).collect(Collectors.toList());
                    Comparator<Long> comparator = Comparator.comparingLong(Long::longValue);
                    permOrgsInView.sort(comparator);
                    if (HRCollUtil.isNotEmpty(permOrgsInView)) {
                        orgId = permOrgsInView.get(0);
                    }
                }
            }
        }
        result.set("org", orgId);
        result.set("version", version);
        result.set("startdate", startDate);
        result.set("enddate", endDate);
        // A missing task param or a non-positive creator id falls back to the current request
        // user.
        long createId = (null == taskParam || taskParam.getCreatorId() <= 0) ? RequestContext.get().getCurrUserId() : taskParam.getCreatorId();
        result.set("creator", createId);
        result.set("createtime", new Date());
        result.set("desc", desc);
        DynamicObject resultDy = (DynamicObject) serviceHelper.saveOne(result);
        return resultDy.getLong("id");
    }

    /**
     * Daily count for a set of file bos on one date. The must-sign count is the number of file bos
     * whose shift that day exists and is not an off shift. The actual count is the number of
     * employees with any effective multi-card point plus the number of employees with a once-card
     * point.
     */
    public SignCardDailyResp getSignCardDaily(Date date, Set<Long> attFileBoIds) {
        SignCardDailyResp resp = new SignCardDailyResp();
        AttFileQueryParam param = new AttFileQueryParam(date);
        param.setProperties("employee.id,id");
        param.setSetBoIds(attFileBoIds);
        param.setAttStatus(null);
        param.setAuthCheck(Boolean.FALSE);
        List<DynamicObject> attFileList = AttFileQueryServiceImpl.getInstance().queryAttFiles(param);
        if (CollectionUtils.isEmpty(attFileList)) {
            LOG.info("getSignCardDaily, attFile not found.");
            return resp;
        }
        Set<Long> employeeIds = attFileList.stream().map(dy -> {
            return dy.getLong("employee.id");
        }).collect(Collectors.toSet());
        Set<Long> mustSign = new HashSet<>(employeeIds.size());
        Set<Long> multiActual = new HashSet<>(employeeIds.size());
        DutyShiftResponse dutyShifts = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(new ArrayList<>(attFileBoIds), date, date);
        for (Long attFileBoId : attFileBoIds) {
            Optional<Shift> shift = dutyShifts.getCurrShiftHis(attFileBoId.longValue(), date);
            // A day without a shift is not counted as a must-sign day.
            if (shift.isPresent() && !shift.get().isOff()) {
                mustSign.add(attFileBoId);
            }
        }
        QFilter[] qFilters = {new QFilter("shiftdate", "=", date), new QFilter("employee", "in", employeeIds)};
        HRBaseServiceHelper multiHelper = new HRBaseServiceHelper("wtpm_multicard");
        // One entry with an effective point is enough to count the employee, hence the break.
        DynamicObject[] multiResult = multiHelper.query("employee.id,entryentity.mustpoint,entryentity.effectivepoint", qFilters);
        for (DynamicObject multi : multiResult) {
            Long employeeId = multi.getLong("employee.id");
            DynamicObjectCollection entity = multi.getDynamicObjectCollection("entryentity");
            for (DynamicObject item : entity) {
                if (null != item.getDate("effectivepoint")) {
                    multiActual.add(employeeId);
                    break;
                }
            }
        }
        HRBaseServiceHelper onceHelper = new HRBaseServiceHelper("wtpm_oncecard");
        DynamicObject[] onceResult = onceHelper.query("employee.id,oncepoint,oncerange", qFilters);
        Set<Long> onceActual = new HashSet<>(onceResult.length);
        for (DynamicObject once : onceResult) {
            Long employeeId = once.getLong("employee.id");
            if (null != once.getDate("oncepoint")) {
                onceActual.add(employeeId);
            }
        }
        resp.setMustSignCount(mustSign.size());
        resp.setActualSignCount(multiActual.size() + onceActual.size());
        return resp;
    }

    /**
     * For each file bo, reports whether any multi-card effective point or once-card point has a
     * shift date within that bo's own startdate..enddate, inclusive. One query per card type
     * covers the earliest to the latest date across all entries, and each bo's limits are then
     * applied in memory. The request needs at least one non-null date, since the bounds are read
     * by index.
     */
    public Map<Long, Boolean> getStopAttendanceEffectiveCards(Map<Long, Map<String, Date>> request) {
        Map<Long, Boolean> result = new HashMap<>(request.size());
        List<Long> attFileBoIds = new ArrayList<>(request.size());
        List<Date> dateList = new ArrayList<>(request.size() * 2);
        for (Map.Entry<Long, Map<String, Date>> entry : request.entrySet()) {
            attFileBoIds.add(entry.getKey());
            Map<String, Date> value = entry.getValue();
            Date startDate = value.get("startdate");
            Date endDate = value.get("enddate");
            if (null != startDate) {
                dateList.add(startDate);
            }
            if (null != endDate) {
                dateList.add(endDate);
            }
        }
        // This ordering matches Date's natural order; the first and last elements become the query
        // bounds.
        dateList.sort((o1, o2) -> {
            if (o1.before(o2)) {
                return -1;
            }
            if (o1.after(o2)) {
                return 1;
            }
            return 0;
        });
        QFilter[] qFilters = {new QFilter("attfile.boid", "in", attFileBoIds), new QFilter("shiftdate", ">=", dateList.get(0)), new QFilter("shiftdate", "<=", dateList.get(dateList.size() - 1))};
        HRBaseServiceHelper multiHelper = new HRBaseServiceHelper("wtpm_multicard");
        DynamicObject[] multiResult = multiHelper.query("attfile.boid,shiftdate,entryentity.effectivepoint", qFilters);
        // Rows whose attfile.boid is not above 1 are dropped before grouping, so they never count.
        Map<Long, List<DynamicObject>> multiMap = Arrays.stream(multiResult).filter(element -> {
            return element.getLong("attfile.boid") > 1;
        }).collect(Collectors.groupingBy(dy -> {
            return dy.getLong("attfile.boid");
        }));
        HRBaseServiceHelper onceHelper = new HRBaseServiceHelper("wtpm_oncecard");
        DynamicObject[] onceResult = onceHelper.query("attfile.boid,shiftdate,oncepoint", qFilters);
        Map<Long, List<DynamicObject>> onceMap = Arrays.stream(onceResult).filter(element -> {
            return element.getLong("attfile.boid") > 1;
        }).collect(Collectors.groupingBy(dy -> {
            return dy.getLong("attfile.boid");
        }));
        // Every requested bo gets an entry: FALSE unless a card point is found.
        for (Long attFileBoId : attFileBoIds) {
            Map<String, Date> dateMap = request.get(attFileBoId);
            setStopAttendanceEffectiveCard(dateMap, result, attFileBoId, multiMap, onceMap);
        }
        return result;
    }

    /**
     * Sets FALSE first, then scans multi-cards until an effective point falls within the bo's
     * range. The found flag ends the scan and makes setStopAttendanceOnceCard skip. A null start
     * or end date means no row matches, and the result stays FALSE.
     */
    private void setStopAttendanceEffectiveCard(Map<String, Date> dateMap, Map<Long, Boolean> result, Long attFileBoId, Map<Long, List<DynamicObject>> multiMap, Map<Long, List<DynamicObject>> onceMap) {
        Date startDate = dateMap.get("startdate");
        Date endDate = dateMap.get("enddate");
        result.put(attFileBoId, Boolean.FALSE);
        boolean cardFound = false;
        List<DynamicObject> multiList = multiMap.get(attFileBoId);
        if (!CollectionUtils.isEmpty(multiList)) {
            for (DynamicObject multiCard : multiList) {
                // The inner break only leaves the entry loop; this check stops the outer loop at
                // the next card.
                if (cardFound) {
                    break;
                }
                Date shiftDate = multiCard.getDate("shiftdate");
                DynamicObjectCollection collection = multiCard.getDynamicObjectCollection("entryentity");
                for (DynamicObject dy : collection) {
                    Date multiPoint = dy.getDate("effectivepoint");
                    if (null != startDate && null != endDate && shiftDate.getTime() >= startDate.getTime() && shiftDate.getTime() <= endDate.getTime() && null != multiPoint) {
                        result.put(attFileBoId, Boolean.TRUE);
                        cardFound = true;
                        break;
                    }
                }
            }
        }
        setStopAttendanceOnceCard(onceMap, attFileBoId, cardFound, result, startDate, endDate);
    }

    /**
     * Once-card fallback. It runs only when no multi-card point was found and sets TRUE at the
     * first once card inside the range that has a non-null point.
     */
    private void setStopAttendanceOnceCard(Map<Long, List<DynamicObject>> onceMap, Long attFileBoId, boolean cardFound, Map<Long, Boolean> result, Date startDate, Date endDate) {
        List<DynamicObject> onceList = onceMap.get(attFileBoId);
        if (cardFound || CollectionUtils.isEmpty(onceList)) {
            return;
        }
        for (DynamicObject onceCard : onceList) {
            Date shiftDate = onceCard.getDate("shiftdate");
            Date oncePoint = onceCard.getDate("oncepoint");
            if (null != startDate && null != endDate && shiftDate.getTime() >= startDate.getTime() && shiftDate.getTime() <= endDate.getTime() && null != oncePoint) {
                result.put(attFileBoId, Boolean.TRUE);
                return;
            }
        }
    }

    /**
     * Scheduled creation of automatic supplementary sign cards for employees who joined or left
     * within the task range. It resolves the range and filters through getTaskParam and loads
     * overlapping files without a permission check. It then picks entry and quit employees, loads
     * their mode, card and time-zone schedules, and finds each file's plan and rule on the
     * relevant date. Files that already have auto-sourced cards are skipped, and the cards for all
     * other files are saved in one batch. A missing plan or rule set ends the whole run early with
     * a log line.
     */
    public void startAutoSignApplyScheduledTaskByParam(Map<String, Object> scheduleParam) {
        CardMatchTaskParam taskParam = getTaskParam(scheduleParam);
        Date startDate = taskParam.getStartDate();
        Date endDate = taskParam.getEndDate();
        AttFileQueryParam param = new AttFileQueryParam();
        param.setqFilter(new QFilter("bsed", "<=", endDate).and("bsled", ">=", startDate));
        if (HRCollUtil.isNotEmpty(taskParam.getAdminOrgNumberSet())) {
            param.getqFilter().and(new QFilter("adminorg.number", "in", taskParam.getAdminOrgNumberSet()));
        }
        if (HRCollUtil.isNotEmpty(taskParam.getAttOrgNumberSet())) {
            param.getqFilter().and(new QFilter("org.number", "in", taskParam.getAttOrgNumberSet()));
        }
        if (HRCollUtil.isNotEmpty(taskParam.getEmpNumberSet())) {
            param.getqFilter().and(new QFilter("empnumber", "in", taskParam.getEmpNumberSet()));
        }
        param.setAuthCheck(Boolean.FALSE);
        List<DynamicObject> attFiles = AttFileQueryServiceImpl.getInstance().queryAttFiles(param);
        // Files are grouped by employee so later lookups can pick the version in force on a given
        // date.
        Map<Long, List<DynamicObject>> attFileMap = attFiles.stream().collect(Collectors.groupingBy(dy -> {
            return dy.getLong("employee.id");
        }));
        Map<String, Object> employeeInfoMap = getFinalEmployeeInfos(attFiles, startDate, endDate, attFileMap);
        Set<Long> finalEmployeeIds = (Set) employeeInfoMap.get("finalEmployeeIds");
        if (finalEmployeeIds.size() == 0) {
            LOG.info("AutoSignApplyTask,not found match employeeId");
            return;
        }
        Map<Long, List<DynamicObject>> entryMap = (Map) employeeInfoMap.get("entryMap");
        Map<Long, List<DynamicObject>> quitMap = (Map) employeeInfoMap.get("quitMap");
        Map<Long, Date> entryEmployeeHireStartDateMap = (Map) employeeInfoMap.get("entryEmployeeHireStartDateMap");
        Map<Long, Date> quitEmployeeLastWorkDateMap = (Map) employeeInfoMap.get("quitEmployeeLastWorkDateMap");
        Set<Long> attFileBoIds = (Set) employeeInfoMap.get("attFileBoIds");
        Map<Long, Long> fileEmployeeMap = (Map) employeeInfoMap.get("fileEmployeeMap");
        AttFileScheduleQueryParam modeParam = new AttFileScheduleQueryParam();
        modeParam.setFileBoIdSet(attFileBoIds);
        // The mode and card schedules share one param; the time-zone query uses its own param with
        // setLoad(TRUE).
        Map<Long, List<DynamicObject>> attModeMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleConfig.MODE, modeParam);
        Map<Long, List<DynamicObject>> attCardMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleConfig.CARD, modeParam);
        AttFileScheduleQueryParam timeZoneParam = new AttFileScheduleQueryParam();
        timeZoneParam.setFileBoIdSet(attFileBoIds);
        timeZoneParam.setLoad(Boolean.TRUE);
        Map<Long, List<DynamicObject>> timeZoneMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleConfig.TZ, timeZoneParam);
        Map<Long, List<DynamicObject>> planSimpleMap = SupSignHisHelper.getAttFilePlanHis(attFileBoIds, startDate, endDate);
        if (CollectionUtils.isEmpty(planSimpleMap)) {
            LOG.info("AutoSignApplyTask,not found match sign apply plans");
            return;
        }
        // Plan bo ids are collected from the "ad" reference of every schedule row of every file.
        Set<Long> planBoIds = new HashSet<>(planSimpleMap.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : planSimpleMap.entrySet()) {
            entry.getValue().forEach(planScheduleDy -> {
                planBoIds.add(planScheduleDy.getLong("ad.id"));
            });
        }
        Map<Long, List<DynamicObject>> planMap = SupSignHisHelper.getPlanHis(planBoIds, startDate, endDate);
        Set<Long> ruleBoIds = new HashSet<>(planMap.size());
        // Entry employees are resolved at their entry date, and quit employees at their last work
        // date or depart date. Each produces at most one (date, plan) pair per file version id.
        Map<Long, Tuple<Date, DynamicObject>> entryAttFileDateMap = calNeedProcessFileAndPlan(entryEmployeeHireStartDateMap, attFileMap, planSimpleMap, planMap);
        Map<Long, Tuple<Date, DynamicObject>> quitAttFileDateMap = calNeedProcessFileAndPlan(quitEmployeeLastWorkDateMap, attFileMap, planSimpleMap, planMap);
        // The entry flag set here later decides whether the rule's entry setting or its exit
        // setting is applied.
        List<FilePlanRuleDto> filePlanRuleDtoList = getRuleInfo(entryAttFileDateMap, attFiles, true);
        filePlanRuleDtoList.addAll(getRuleInfo(quitAttFileDateMap, attFiles, false));
        ruleBoIds.addAll(filePlanRuleDtoList.stream().map(FilePlanRuleDto::getRuleId).collect(Collectors.toSet()));
        Map<Long, List<DynamicObject>> ruleMap = SupSignHisHelper.querySuppleRuleHis(ruleBoIds, startDate, endDate);
        if (CollectionUtils.isEmpty(ruleMap)) {
            LOG.info("AutoSignApplyTask,not found match sign apply rules");
            return;
        }
        DutyShiftResponse dutyShifts = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(new ArrayList<>(attFileBoIds), startDate, endDate);
        Map<Long, List<DynamicObject>> takeCardRuleMap = CardMatchHelper.getAllTakeRules(startDate, endDate);
        List<SignCard> finalList = new ArrayList<>(attFileBoIds.size());
        Map<String, Object> map = new HashMap<>(16);
        map.put("fileEmployeeMap", fileEmployeeMap);
        map.put("attModeMap", attModeMap);
        map.put("timeZoneMap", timeZoneMap);
        map.put("takeCardRuleMap", takeCardRuleMap);
        map.put("entryMap", entryMap);
        map.put("quitMap", quitMap);
        map.put("attFileMap", attFileMap);
        map.put("attCardMap", attCardMap);
        Set<Long> attFileVidSet = filePlanRuleDtoList.stream().map(dto -> {
            return dto.getAttFile().getLong("id");
        }).collect(Collectors.toSet());
        // File versions that already carry any card with SOURCE_AUTO_ID are removed, so rerunning
        // over the same range creates no second set of cards for them.
        QFilter filter = new QFilter("source", "=", SOURCE_AUTO_ID).and(new QFilter("attfile", "in", attFileVidSet));
        DynamicObject[] signCardList = SIGNCARD_HELPER.query("id,attfile.id", new QFilter[]{filter});
        Set<Long> alreadyAutoSignCardFileVidSet = Arrays.stream(signCardList).map(dy -> {
            return dy.getLong("attfile.id");
        }).collect(Collectors.toSet());
        filePlanRuleDtoList.removeIf(dto -> {
            return alreadyAutoSignCardFileVidSet.contains(dto.getAttFile().getLong("id"));
        });
        if (WTCCollections.isEmpty(filePlanRuleDtoList)) {
            LOG.info("AutoSignApplyTask,already exist auto signcard data");
            return;
        }
        // Every file adds its cards to finalList, and all cards are saved in one call afterwards,
        // so an exception while building any file's cards saves none.
        for (FilePlanRuleDto dto : filePlanRuleDtoList) {
            getFinalSignCards(dto, ruleMap, dutyShifts, finalList, map);
        }
        CardMatchHelper.batchSaveSignCards(finalList);
    }

    /**
     * Resolves the supplement rule for each (file, date, plan) pair. Plans whose ruletype is "1"
     * name their rule directly through rule.id. All others go in one batch to the plan rule engine
     * for scene AD, and pairs for which the engine returns no rule are dropped. The entry flag is
     * copied into every DTO.
     */
    private List<FilePlanRuleDto> getRuleInfo(Map<Long, Tuple<Date, DynamicObject>> fileDatePlanMap, List<DynamicObject> attFiles, boolean entryFlag) {
        List<FilePlanRuleDto> list = Lists.newArrayListWithCapacity(fileDatePlanMap.size());
        // File versions are indexed by id; duplicate ids keep the first row.
        Map<Long, DynamicObject> fileIdDyMap = attFiles.stream().collect(Collectors.toMap(dy -> {
            return dy.getLong("id");
        }, dy -> {
            return dy;
        }, (e1, e2) -> {
            return e1;
        }));
        List<PlanRuleEngineInParam> inParamList = Lists.newArrayListWithCapacity(fileDatePlanMap.size());
        for (Map.Entry<Long, Tuple<Date, DynamicObject>> entry : fileDatePlanMap.entrySet()) {
            Long fileId = entry.getKey();
            DynamicObject fileDy = fileIdDyMap.get(fileId);
            Tuple<Date, DynamicObject> tuple = entry.getValue();
            Date date = tuple.getKey();
            DynamicObject plan = tuple.getValue();
            if (HRStringUtils.equalsIgnoreCase(plan.getString("ruletype"), "1")) {
                list.add(new FilePlanRuleDto(date, fileDy, plan.getLong("id"), plan.getLong("rule.id"), entryFlag));
            } else {
                PlanRuleEngineInParam inParam = new PlanRuleEngineInParam();
                inParam.setDate(date);
                inParam.setPlan(plan);
                inParam.setAttFile(fileDy);
                inParamList.add(inParam);
            }
        }
        if (WTCCollections.isNotEmpty(inParamList)) {
            List<PlanRuleEngineOutParam> outParamList = PlanRuleEngineService.getInstance().batchCallRuleEngine(PlanSceneEnum.AD, inParamList);
            outParamList.stream().filter(outParam -> {
                return null != outParam.getRule();
            }).forEach(outParam -> {
                // Engine results take the rule's boid while direct plans take rule.id; either
                // value later serves as the key into the map from querySuppleRuleHis.
                list.add(new FilePlanRuleDto(outParam.getDate(), outParam.getAttFileDy(), outParam.getPlan().getLong("id"), outParam.getRule().getLong("boid"), entryFlag));
            });
        }
        return list;
    }

    /**
     * For each employee and date, chains three version lookups: the file in force on the date,
     * that file bo's plan schedule row, and the plan version named by the schedule's "ad" field. A
     * missing link skips the employee. Keys are file version ids. An empty input returns a new
     * empty map.
     */
    private Map<Long, Tuple<Date, DynamicObject>> calNeedProcessFileAndPlan(Map<Long, Date> entryOrQuitEmployeeDateMap, Map<Long, List<DynamicObject>> attFileMap, Map<Long, List<DynamicObject>> fileAndPlanScheduleSimpleMap, Map<Long, List<DynamicObject>> planMap) {
        if (WTCCollections.isEmpty(entryOrQuitEmployeeDateMap)) {
            return Maps.newHashMap();
        }
        Map<Long, Tuple<Date, DynamicObject>> fileDatePlanMap = new HashMap<>(attFileMap.size());
        for (Map.Entry<Long, Date> entry : entryOrQuitEmployeeDateMap.entrySet()) {
            Long employeeId = entry.getKey();
            Date date = entry.getValue();
            List<DynamicObject> fileList = attFileMap.get(employeeId);
            DynamicObject fileDy = SignCardCommonService.getDyDate(fileList, date, true);
            if (fileDy != null) {
                long fileBoId = fileDy.getLong("boid");
                List<DynamicObject> planScheduleList = fileAndPlanScheduleSimpleMap.get(fileBoId);
                DynamicObject planSchedule = SignCardCommonService.getDyDate(planScheduleList, date, false);
                if (planSchedule != null) {
                    List<DynamicObject> planList = planMap.get(WTCDynamicObjectUtils.getBaseDataId(planSchedule, "ad"));
                    if (!WTCCollections.isEmpty(planList)) {
                        DynamicObject planDy = SignCardCommonService.getDyDate(planList, date, true);
                        if (planDy != null) {
                            fileDatePlanMap.put(fileDy.getLong("id"), new Tuple<>(date, planDy));
                        }
                    }
                }
            }
        }
        return fileDatePlanMap;
    }

    /**
     * Builds the cards for one file. It finds the rule version, employee, mode version and
     * time-zone rows, then computes the shift's must-sign points for the date. It applies the
     * rule's entry setting for an entry case and its exit setting for a quit case. A missing rule,
     * mode version or time zone returns with a log. An empty setting, or no entry or quit rows for
     * the employee, adds nothing.
     */
    private void getFinalSignCards(FilePlanRuleDto dto, Map<Long, List<DynamicObject>> ruleMap, DutyShiftResponse dutyShifts, List<SignCard> finalList, Map<String, Object> map) {
        DynamicObject attFile = dto.getAttFile();
        long attFileBoId = attFile.getLong("boid");
        Date date = dto.getDate();
        List<DynamicObject> ruleList = ruleMap.get(dto.getRuleId());
        DynamicObject rule = SignCardCommonService.getDyDate(ruleList, date, true);
        if (null == rule) {
            LOG.info("AutoSignApplyTask,not found match rule info,attFileBoId={}", attFileBoId);
            return;
        }
        Map<Long, Long> fileEmployeeMap = (Map) map.get("fileEmployeeMap");
        Long employeeId = fileEmployeeMap.get(attFileBoId);
        Map<Long, List<DynamicObject>> attModeMap = (Map) map.get("attModeMap");
        List<DynamicObject> attModeDys = attModeMap.get(attFileBoId);
        DynamicObject attModeDy = WTCTimeLineService.getInstance().getVersionDy(date, attModeDys);
        if (null == attModeDy) {
            LOG.info("AutoSignApplyTask,not found match attMode info,attFileBoId={}", attFileBoId);
            return;
        }
        Map<Long, List<DynamicObject>> timeZoneMap = (Map) map.get("timeZoneMap");
        List<DynamicObject> timeZoneDys = timeZoneMap.get(attFileBoId);
        if (CollectionUtils.isEmpty(timeZoneDys)) {
            LOG.info("AutoSignApplyTask,not found match timeZone info,attfileboid={}", attFileBoId);
            return;
        }
        Map<Long, List<DynamicObject>> takeCardRuleMap = (Map) map.get("takeCardRuleMap");
        List<MustSignInfoVo> shiftMustSignList = generateShiftMustSignList(dutyShifts, attFileBoId, date, employeeId, takeCardRuleMap);
        String entryType = rule.getString("entextsuppleset.entrydateset");
        Map<Long, List<DynamicObject>> entryMap = (Map) map.get("entryMap");
        Map<Long, List<DynamicObject>> attFileMap = (Map) map.get("attFileMap");
        Map<Long, List<DynamicObject>> attCardMap = (Map) map.get("attCardMap");
        // Only one of the two blocks can run for a DTO, because they test the entry flag in
        // opposite ways.
        if (HRStringUtils.isNotEmpty(entryType) && dto.getEntryFlag()) {
            List<DynamicObject> list = entryMap.get(employeeId);
            if (!CollectionUtils.isEmpty(list)) {
                String attMode = attModeDy.getString(AttFileScheduleConfig.MODE.getKey());
                List<SignCard> signCards = processSignCard(attMode, entryType, shiftMustSignList, employeeId, date, timeZoneDys);
                fillSignCards(signCards, employeeId, attFileBoId, attFileMap, attCardMap, date);
                finalList.addAll(signCards);
            }
        }
        String quitType = rule.getString("entextsuppleset.exitdateset");
        Map<Long, List<DynamicObject>> quitMap = (Map) map.get("quitMap");
        if (HRStringUtils.isNotEmpty(quitType) && !dto.getEntryFlag()) {
            List<DynamicObject> quitRows = quitMap.get(employeeId);
            if (!CollectionUtils.isEmpty(quitRows)) {
                String quitAttMode = attModeDy.getString(AttFileScheduleConfig.MODE.getKey());
                List<SignCard> quitSignCards = processSignCard(quitAttMode, quitType, shiftMustSignList, employeeId, date, timeZoneDys);
                fillSignCards(quitSignCards, employeeId, attFileBoId, attFileMap, attCardMap, date);
                finalList.addAll(quitSignCards);
            }
        }
    }

    /**
     * Returns several collections in one map keyed by name. Entry employees have an entry date
     * inside the range. Quit employees have a last work date in range, or a depart date in range
     * when no last work date is set. Only the first row per employee supplies the date. Quit
     * employees for whom personHasVaBill reports true on that day are removed from both quit maps.
     */
    private Map<String, Object> getFinalEmployeeInfos(List<DynamicObject> attFiles, Date startDate, Date endDate, Map<Long, List<DynamicObject>> attFileMap) {
        Map<String, Object> result = new HashMap<>(4);
        Set<Long> employeeIds = attFiles.stream().map(dy -> {
            return dy.getLong("employee.id");
        }).collect(Collectors.toSet());
        Map<Long, List<DynamicObject>> entryMap = filterEntryMap(WTCEmployeeQuerySupport.queryEmploymentsMapByEmployeeBoIds(employeeIds, "entrydate"), startDate, endDate);
        Map<Long, List<DynamicObject>> quitMap = filterQuitMap(WTCAssignmentQuerySupport.queryTerminationByEmployeeBoIds(employeeIds, "lastworkdate,departdate"), startDate, endDate);
        Map<Long, Date> entryEmployeeHireStartDateMap = new HashMap<>(entryMap.size());
        Map<Long, Date> quitEmployeeLastWorkDateMap = new HashMap<>(quitMap.size());
        if (WTCCollections.isNotEmpty(entryMap)) {
            // The merge function keeps the later value, but keys come from entrySet, so it is
            // never used.
            entryEmployeeHireStartDateMap = entryMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                return entry.getValue().get(0).getDate("entrydate");
            }, (e1, e2) -> {
                return e2;
            }));
        }
        if (WTCCollections.isNotEmpty(quitMap)) {
            quitEmployeeLastWorkDateMap = quitMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                DynamicObject dy = entry.getValue().get(0);
                return dy.getDate("lastworkdate") != null ? dy.getDate("lastworkdate") : dy.getDate("departdate");
            }, (e1, e2) -> {
                return e2;
            }));
        }
        if (WTCCollections.isNotEmpty(quitEmployeeLastWorkDateMap)) {
            List<PersonHasBillVo> employeeHasBillVoList = Lists.newArrayListWithExpectedSize(quitEmployeeLastWorkDateMap.size());
            for (Map.Entry<Long, Date> entry : quitEmployeeLastWorkDateMap.entrySet()) {
                PersonHasBillVo vo = new PersonHasBillVo();
                vo.setId(entry.getKey().longValue());
                vo.setEmployeeId(entry.getKey().longValue());
                vo.setStartDate(entry.getValue());
                // Each check covers the whole day, from the date to getDayEnd of the same date.
                vo.setEndDate(WTCDateUtils.getDayEnd(entry.getValue()));
                employeeHasBillVoList.add(vo);
            }
            Map<Long, Boolean> hasVaBillMap = (Map) WTCServiceHelper.invokeWtcBizService("wtabm", "IVaApplyBillService", "personHasVaBill", new Object[]{employeeHasBillVoList});
            if (WTCCollections.isNotEmpty(hasVaBillMap)) {
                List<Long> keysToRemove = new ArrayList<>();
                for (Map.Entry<Long, Boolean> entry : hasVaBillMap.entrySet()) {
                    if (entry.getValue()) {
                        keysToRemove.add(entry.getKey());
                    }
                }
                for (Long key : keysToRemove) {
                    quitEmployeeLastWorkDateMap.remove(key);
                    quitMap.remove(key);
                }
            }
        }
        Set<Long> finalEmployeeIds = Sets.newHashSetWithExpectedSize(16);
        finalEmployeeIds.addAll(entryEmployeeHireStartDateMap.keySet());
        finalEmployeeIds.addAll(quitEmployeeLastWorkDateMap.keySet());
        // fileEmployeeMap is keyed by the boid of the employee's first file in attFileMap.
        // Employees without files are left out, so attFileBoIds can be smaller than
        // finalEmployeeIds. If two employees share a boid, the one later in set iteration wins.
        Map<Long, Long> fileEmployeeMap = finalEmployeeIds.stream().filter(employeeId -> {
            return WTCCollections.isNotEmpty(attFileMap.get(employeeId));
        }).collect(Collectors.toMap(employeeId -> {
            return attFileMap.get(employeeId).get(0).getLong("boid");
        }, employeeId -> {
            return employeeId;
        }, (v1, v2) -> {
            return v2;
        }));
        Set<Long> attFileBoIds = fileEmployeeMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toSet());
        result.put("finalEmployeeIds", finalEmployeeIds);
        result.put("entryMap", entryMap);
        result.put("quitMap", quitMap);
        result.put("attFileBoIds", attFileBoIds);
        result.put("fileEmployeeMap", fileEmployeeMap);
        result.put("entryEmployeeHireStartDateMap", entryEmployeeHireStartDateMap);
        result.put("quitEmployeeLastWorkDateMap", quitEmployeeLastWorkDateMap);
        return result;
    }

    /**
     * Keeps termination rows whose last work date lies in range; when a last work date is set but
     * out of range, the depart date is not tried. Employees with no kept rows are dropped, and an
     * empty input returns Collections.emptyMap().
     */
    private Map<Long, List<DynamicObject>> filterQuitMap(Map<Long, List<DynamicObject>> quitMap, Date startDate, Date endDate) {
        if (WTCCollections.isEmpty(quitMap)) {
            return Collections.emptyMap();
        }
        Map<Long, List<DynamicObject>> map = new HashMap<>(quitMap.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : quitMap.entrySet()) {
            List<DynamicObject> list = entry.getValue();
            if (!WTCCollections.isEmpty(list)) {
                List<DynamicObject> quitList = new ArrayList<>(list.size());
                for (DynamicObject dy : list) {
                    Date lastWorkDate = dy.getDate("lastworkdate");
                    if (lastWorkDate != null) {
                        if (WTCDateUtils.betweenDay(lastWorkDate, startDate, endDate)) {
                            quitList.add(dy);
                        }
                    } else {
                        Date date = dy.getDate("departdate");
                        if (date != null && WTCDateUtils.betweenDay(date, startDate, endDate)) {
                            quitList.add(dy);
                        }
                    }
                }
                if (WTCCollections.isNotEmpty(quitList)) {
                    map.put(entry.getKey(), quitList);
                }
            }
        }
        return map;
    }

    /**
     * Keeps employment rows whose entry date lies in range; rows with no entry date are dropped,
     * and so are employees left with no rows.
     */
    private Map<Long, List<DynamicObject>> filterEntryMap(Map<Long, List<DynamicObject>> entryMap, Date startDate, Date endDate) {
        if (WTCCollections.isEmpty(entryMap)) {
            return Collections.emptyMap();
        }
        Map<Long, List<DynamicObject>> map = new HashMap<>(entryMap.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : entryMap.entrySet()) {
            List<DynamicObject> list = entry.getValue();
            if (!WTCCollections.isEmpty(list)) {
                List<DynamicObject> entryList = new ArrayList<>(list.size());
                for (DynamicObject dy : list) {
                    Date date = dy.getDate("entrydate");
                    if (date != null && WTCDateUtils.betweenDay(date, startDate, endDate)) {
                        entryList.add(dy);
                    }
                }
                if (WTCCollections.isNotEmpty(entryList)) {
                    map.put(entry.getKey(), entryList);
                }
            }
        }
        return map;
    }

    /**
     * Stamps employee, file bo, file version id, org and attendance card onto each card, all
     * resolved at startDate. When no file version or card version covers the date, those fields
     * stay unset.
     */
    private void fillSignCards(List<SignCard> signCards, Long employeeId, Long attFileBoId, Map<Long, List<DynamicObject>> attFileMap, Map<Long, List<DynamicObject>> attCardMap, Date startDate) {
        for (SignCard signCard : signCards) {
            signCard.setEmployeeId(employeeId);
            signCard.setAttFileBoId(attFileBoId);
            List<DynamicObject> list = attFileMap.get(employeeId);
            DynamicObject attFileDy = SignCardCommonService.getDyDate(list, startDate, true);
            if (null != attFileDy) {
                signCard.setAttFileId(attFileDy.getLong("id"));
                signCard.setOrgId(attFileDy.getLong("org.id"));
            }
            List<DynamicObject> cards = attCardMap.get(attFileBoId);
            if (!WTCCollections.isEmpty(cards)) {
                DynamicObject cardDy = WTCTimeLineService.getInstance().getVersionDy(startDate, cards);
                if (null != cardDy) {
                    signCard.setAttCard(cardDy.getString(AttFileScheduleConfig.CARD.getKey()));
                }
            }
        }
    }

    /**
     * Picks the time-zone row whose inclusive range covers startDate and writes its offset and id
     * onto every must-sign point, then creates the cards. Without a covering row the offset stays
     * 0 and the zone id null, so the UTC point equals the local point. Example: a point at 09:00
     * with timedif 8 gets a UTC point of 01:00.
     */
    private List<SignCard> processSignCard(String attMode, String type, List<MustSignInfoVo> shiftMustSignList, Long attEmployeeId, Date startDate, List<DynamicObject> timeZoneDys) {
        if (CollectionUtils.isEmpty(shiftMustSignList)) {
            LOG.info("AutoSignApplyTask,not found shiftMustSignList,attEmployeeId={},date={}", attEmployeeId, startDate.toString());
            return Collections.emptyList();
        }
        Long timeZoneId = null;
        int timeDif = 0;
        for (DynamicObject timeZone : timeZoneDys) {
            Date start = timeZone.getDate("startdate");
            Date end = timeZone.getDate("enddate");
            int timeDiff = timeZone.getInt("tz.timedif");
            if (start != null && start.compareTo(startDate) <= 0 && end != null && end.compareTo(startDate) >= 0) {
                timeZoneId = timeZone.getLong("tz.id");
                timeDif = timeDiff;
                break;
            }
        }
        for (MustSignInfoVo info : shiftMustSignList) {
            // The must-sign objects are changed in place, so the list from
            // generateShiftMustSignList now carries the zone data.
            info.setAbsoluteSignUtc(info.getAbsoluteSign().minusHours(timeDif));
            info.setTimeDiff(timeDif);
            info.setTimeZoneId(timeZoneId);
        }
        return createSignCards(attMode, type, shiftMustSignList, startDate, attEmployeeId);
    }

    /**
     * Decides which must-sign points become cards. ONES_CARD with NONE gives all points. MANY_CARD
     * with NONE gives all points, START gives all but the first, END gives all but the last, and
     * any other type goes to createSignCardsFromMultiCard. Every other mode returns an empty list.
     * Only the ONES_CARD test compares the type ignoring case.
     */
    private List<SignCard> createSignCards(String attMode, String type, List<MustSignInfoVo> shiftMustSignList, Date startDate, Long attEmployeeId) {
        if (HRStringUtils.equalsIgnoreCase(attMode, AttModeEnum.ONES_CARD.getCode()) && HRStringUtils.equalsIgnoreCase(type, SupplementModeEnum.NONE.getCode())) {
            return generateSignCards(shiftMustSignList, true, true);
        }
        if (HRStringUtils.equalsIgnoreCase(attMode, AttModeEnum.MANY_CARD.getCode())) {
            if (HRStringUtils.equals(type, SupplementModeEnum.NONE.getCode())) {
                return generateSignCards(shiftMustSignList, true, true);
            }
            if (HRStringUtils.equals(type, SupplementModeEnum.START.getCode())) {
                return generateSignCards(shiftMustSignList, false, true);
            }
            if (HRStringUtils.equals(type, SupplementModeEnum.END.getCode())) {
                return generateSignCards(shiftMustSignList, true, false);
            }
            return createSignCardsFromMultiCard(startDate, attEmployeeId, shiftMustSignList, type);
        }
        return Collections.emptyList();
    }

    /**
     * Returns all must-sign points as cards only when type is ONCE (case-insensitive) and the
     * day's multi-card has at least one entry with an effective point. In every other case,
     * including a missing card, it returns an empty list.
     */
    private List<SignCard> createSignCardsFromMultiCard(Date startDate, Long attEmployeeId, List<MustSignInfoVo> shiftMustSignList, String type) {
        QFilter[] qFilters = {new QFilter("shiftdate", "=", startDate), new QFilter("employee", "=", attEmployeeId)};
        HRBaseServiceHelper multiCardHelper = new HRBaseServiceHelper("wtpm_multicard");
        DynamicObject multiCard = multiCardHelper.loadDynamicObject(qFilters);
        if (HRObjectUtils.isEmpty(multiCard)) {
            return Collections.emptyList();
        }
        DynamicObjectCollection multiEntry = multiCard.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(multiEntry)) {
            return Collections.emptyList();
        }
        Iterator it = multiEntry.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            DynamicObject dy = (DynamicObject) it.next();
            if (null != dy.get("effectivepoint") && HRStringUtils.equalsIgnoreCase(type, SupplementModeEnum.ONCE.getCode())) {
                return generateSignCards(shiftMustSignList, true, true);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Copies each selected must-sign point into a new card with the local point, a UTC point
     * recomputed from the stored offset, the zone id, source SOURCE_AUTO_ID, and access tag "on"
     * or "off" from the point's signOn flag. needStart false skips index 0 and needEnd false skips
     * the last index. Example: four points with needEnd false give cards for indexes 0, 1 and 2; a
     * single point with either flag false gives no card.
     */
    private List<SignCard> generateSignCards(List<MustSignInfoVo> shiftMustSignList, boolean needStart, boolean needEnd) {
        List<SignCard> signCards = new ArrayList<>(shiftMustSignList.size());
        for (MustSignInfoVo vo : shiftMustSignList) {
            int index = shiftMustSignList.indexOf(vo);
            if ((needStart || index != 0) && (needEnd || index != shiftMustSignList.size() - 1)) {
                SignCard signCard = new SignCard();
                signCard.setTimeZoneId(vo.getTimeZoneId());
                signCard.setTimeDiff(vo.getTimeDiff());
                signCard.setSignPoint(vo.getAbsoluteSign());
                signCard.setSignPointUtc(vo.getAbsoluteSign().minusHours(vo.getTimeDiff()));
                signCard.setSource(SOURCE_AUTO_ID);
                signCard.setAccessTag(vo.getSignOn() ? "on" : "off");
                signCards.add(signCard);
            }
        }
        return signCards;
    }

    /**
     * Computes must-sign points for a file on a date. It needs a shift that is not an off-non-plan
     * off shift, then finds the version of the shift's take-card rule in force on the date. It
     * turns the rule's entry rows into TimeSeq scope settings and asks CardMatchHelper for the
     * points. A missing shift or rule gives an empty list, which processSignCard turns into no
     * cards.
     */
    private List<MustSignInfoVo> generateShiftMustSignList(DutyShiftResponse dutyShifts, Long attFileBoId, Date startDate, Long attEmployeeId, Map<Long, List<DynamicObject>> takeCardRuleMap) {
        Optional<Shift> shiftOptional = dutyShifts.getCurrShiftHis(attFileBoId.longValue(), startDate);
        // An off day still qualifies unless it is also off-non-plan.
        boolean illegal = !shiftOptional.isPresent() || (shiftOptional.get().isOff() && shiftOptional.get().getOffNonPlan());
        if (illegal) {
            LOG.info("AutoSignApplyTask,not found shift,employeeId={},date={}", attEmployeeId, startDate.toString());
            return Collections.emptyList();
        }
        Long takeCardRuleBoId = shiftOptional.get().getTakeCardRule().getId();
        List<DynamicObject> takeCardRules = takeCardRuleMap.get(takeCardRuleBoId);
        DynamicObject takeCardRule = SignCardCommonService.getDyDate(takeCardRules, startDate, true);
        if (null == takeCardRule) {
            LOG.info("AutoSignApplyTask,not found takeCardRule,employeeId={},date={}", attEmployeeId, startDate.toString());
            return Collections.emptyList();
        }
        DynamicObjectCollection ruleEntry = takeCardRule.getDynamicObjectCollection("wtbd_tcardruleentry");
        List<TimeSeq> timeSeqList = new ArrayList<>(ruleEntry.size());
        for (DynamicObject entry : ruleEntry) {
            TimeSeq timeSeq = new TimeSeq();
            timeSeq.setTimeSeq(entry.getInt("timeseq"));
            timeSeq.setStartBeforeScope(entry.getInt("sbeforescope"));
            timeSeq.setStartAfterScope(entry.getInt("safterscope"));
            timeSeq.setStartTakeCardRule(entry.getString("stakecardrule"));
            timeSeq.setStartTakeCardSameLen((String) entry.get("stakecardsamelen"));
            timeSeq.setEndBeforeScope(entry.getInt("ebeforescope"));
            timeSeq.setEndAfterScope(entry.getInt("eafterscope"));
            timeSeq.setEndTakeCardRule(entry.getString("etakecardrule"));
            timeSeq.setEndTakeCardSameLen((String) entry.get("etakecardsamelen"));
            timeSeqList.add(timeSeq);
        }
        // The date is converted in the system zone, so the points refer to the calendar day as the
        // server sees it.
        LocalDate localDate = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return CardMatchHelper.getShiftMustSignList(shiftOptional.get().getShiftDetailList(), timeSeqList, localDate);
    }

    /**
     * Deletes, rather than flags, all multi-card, check-card and once-card rows of the given file
     * bos, over every date, in three separate delete calls.
     */
    public void invalidEffectiveCards(Set<Long> attFileBoIds) {
        HRBaseServiceHelper multiCardHelper = new HRBaseServiceHelper("wtpm_multicard");
        QFilter filter = new QFilter("attfile.boid", "in", attFileBoIds);
        multiCardHelper.deleteByFilter(new QFilter[]{filter});
        HRBaseServiceHelper checkCardHelper = new HRBaseServiceHelper("wtpm_checkcard");
        checkCardHelper.deleteByFilter(new QFilter[]{filter});
        HRBaseServiceHelper onceCardHelper = new HRBaseServiceHelper("wtpm_oncecard");
        onceCardHelper.deleteByFilter(new QFilter[]{filter});
    }

    /**
     * Deletes all lack-card rows of the given file bos, with no date limit.
     */
    public void invalidLackCards(Set<Long> attFileBoIds) {
        HRBaseServiceHelper lackCardHelper = new HRBaseServiceHelper("wtpm_lackcard");
        QFilter filter = new QFilter("attfile.boid", "in", attFileBoIds);
        lackCardHelper.deleteByFilter(new QFilter[]{filter});
    }

    /**
     * Converts DTOs to sign-card rows and saves the valid ones in one call. Rejections go into the
     * returned map: a null DTO or a null sign time is keyed by the DTO's id, or 0 when the DTO
     * itself is null. A missing employee is keyed by the DTO's id. Several null DTOs share key 0,
     * so only one message survives. Saved rows get status "1".
     */
    public Map<Long, String> batchImportSignCards(List<SignCardDTO> signCards) {
        Map<Long, String> message = new HashMap<>(16);
        if (CollectionUtils.isEmpty(signCards)) {
            return message;
        }
        LOG.info("batchImportSignCards, requestSize:{}", signCards.size());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtpm_signcard");
        DynamicObjectCollection collection = new DynamicObjectCollection();
        Long zero = 0L;
        for (SignCardDTO signCard : signCards) {
            if (null == signCard || null == signCard.getSignDateTime()) {
                message.put(null == signCard ? zero : signCard.getId(), "signPoint is not set");
            } else {
                DynamicObject data = new DynamicObject(MetadataServiceHelper.getDataEntityType("wtpm_signcard"));
                if (null == signCard.getEmployeeId()) {
                    message.put(signCard.getId(), "attEmployee is not set");
                } else {
                    data.set("employee", signCard.getEmployeeId());
                    data.set("attfilebo", signCard.getAttFileBoId());
                    data.set("attfile", signCard.getAttFileId());
                    data.set("org", signCard.getOrgId());
                    data.set("attcard", signCard.getAttCard());
                    data.set("signpoint", signCard.getSignDateTime());
                    data.set("source", signCard.getSource());
                    data.set("device", signCard.getDeviceId());
                    data.set("status", "1");
                    data.set("accesstag", signCard.getAccessTag());
                    data.set("timezone", signCard.getTimeZoneId());
                    // The sign time is turned into a local date-time in the system zone, reduced
                    // by timeDiff hours, and converted back. Example: 10:00 with timeDiff 8 stores
                    // 02:00 as signpointutc.
                    LocalDateTime signPoint = signCard.getSignDateTime().toInstant().atZone(KDDateUtils.getSysTimeZone().toZoneId()).toLocalDateTime();
                    LocalDateTime signPointUtc = signPoint.minusHours(signCard.getTimeDiff());
                    data.set("signpointutc", Date.from(signPointUtc.atZone(KDDateUtils.getSysTimeZone().toZoneId()).toInstant()));
                    data.set("presetbiz1", signCard.getPresetBiz1());
                    data.set("presetbiz2", signCard.getPresetBiz2());
                    collection.add(data);
                }
            }
        }
        // A rejected DTO does not stop the others; every accepted row is saved together after the
        // loop.
        helper.save(collection);
        return message;
    }

    /**
     * Invalidates all sign cards of the given bos without deleting them. Each card gets status
     * "0", a note in remark and modifytype "0". Each card also gets one note history row of type
     * "2", created by the current user at one shared timestamp; card and history arrays are
     * aligned by index. querySignCards and getSignCards exclude status "0", so invalidated cards
     * drop out of those reads.
     */
    public void invalidSignCards(Set<Long> attFileBoIds) {
        if (HRCollUtil.isEmpty(attFileBoIds)) {
            LOG.info("invalidSignCards, request is empty");
            return;
        }
        LOG.info("invalidSignCards, requestSize:{}", attFileBoIds.size());
        HRBaseServiceHelper signCardServiceHelper = new HRBaseServiceHelper("wtpm_signcard");
        DynamicObject[] data = signCardServiceHelper.query("id,status,source,remark,modifytype", new QFilter[]{new QFilter("attfile.boid", "in", attFileBoIds)});
        HRBaseServiceHelper noteHisHelper = new HRBaseServiceHelper("wtpm_signnotehis");
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject[] noteHisDys = new DynamicObject[data.length];
        String note = SignCardKDString.attFileInvalid();
        for (int i = 0; i < data.length; i++) {
            DynamicObject row = data[i];
            row.set("status", "0");
            row.set("remark", note);
            row.set("modifytype", "0");
            DynamicObject noteHisDy = noteHisHelper.generateEmptyDynamicObject();
            noteHisDy.set("creator", currUserId);
            noteHisDy.set("createtime", now);
            noteHisDy.set("signcardid", row.getLong("id"));
            noteHisDy.set("remark", note);
            noteHisDy.set("type", "2");
            noteHisDys[i] = noteHisDy;
        }
        signCardServiceHelper.save(data);
        noteHisHelper.save(noteHisDys);
    }

    /**
     * Returns the cards of the bos whose status is not "0". A blank property string loads full
     * objects; otherwise only the named properties are queried.
     */
    public List<DynamicObject> querySignCards(Set<Long> attFileBoIds, String selectProperties) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtpm_signcard");
        QFilter qFilter = new QFilter("attfile.boid", "in", attFileBoIds);
        QFilter statusQFilter = new QFilter("status", "!=", "0");
        QFilter[] filters = {qFilter, statusQFilter};
        if (WTCStringUtils.isEmpty(selectProperties)) {
            DynamicObject[] dynamicObjects = hrBaseServiceHelper.loadDynamicObjectArray(filters);
            return Arrays.stream(dynamicObjects).collect(Collectors.toList());
        }
        DynamicObject[] data = hrBaseServiceHelper.query(selectProperties, filters);
        return Arrays.stream(data).collect(Collectors.toList());
    }

    /**
     * Uses the same base filter as querySignCards plus optional ones: the current user's data
     * permission on the org field when checkAuth is set, and inclusive signpoint bounds for each
     * non-null date. With properties given it uses queryOriginalArray rather than query.
     */
    public List<DynamicObject> getSignCards(Set<Long> attFileBoIds, Date startDate, Date endDate, boolean checkAuth, String selectProperties) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtpm_signcard");
        QFilter qFilter = new QFilter("attfile.boid", "in", attFileBoIds);
        QFilter statusQFilter = new QFilter("status", "!=", "0");
        if (checkAuth) {
            // A null permission filter adds no restriction.
            QFilter authFilter = WTCDataPermissionServiceImpl.getInstance().getDataRule(RequestContext.get().getCurrUserId(), "wtpm", "wtpm_signcard", "org", "47150e89000000ac", new HashMap<>(0));
            if (null != authFilter) {
                qFilter = qFilter.and(authFilter);
            }
        }
        if (null != startDate) {
            qFilter = qFilter.and(new QFilter("signpoint", ">=", startDate));
        }
        if (null != endDate) {
            qFilter = qFilter.and(new QFilter("signpoint", "<=", endDate));
        }
        QFilter[] filters = {qFilter, statusQFilter};
        if (WTCStringUtils.isEmpty(selectProperties)) {
            DynamicObject[] dynamicObjects = hrBaseServiceHelper.loadDynamicObjectArray(filters);
            return Arrays.stream(dynamicObjects).collect(Collectors.toList());
        }
        DynamicObject[] data = hrBaseServiceHelper.queryOriginalArray(selectProperties, filters);
        return Arrays.stream(data).collect(Collectors.toList());
    }

    /**
     * Batch per-day card view that avoids per-date queries. It loads mode schedules, multi-cards
     * and once-cards for all bos from startDate to one day past endDate, then all shifts those
     * cards reference. buildData assembles the per-bo, per-day maps. Shifts come from card rows
     * rather than the duty schedule, so a day without a card has no shift data.
     */
    public Map<Long, Map<Date, Map<String, Object>>> batchGetSignCardDetail(Set<Long> attFileBoIds, Date startDate, Date endDate) {
        AttFileScheduleQueryParam modeParam = new AttFileScheduleQueryParam();
        modeParam.setFileBoIdSet(new HashSet<>(attFileBoIds));
        Map<Long, List<DynamicObject>> fileBoAttModeMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleConfig.MODE, modeParam);
        HRBaseServiceHelper multiCardHelper = new HRBaseServiceHelper("wtpm_multicard");
        QFilter multiCardQFilter = new QFilter("attfile.boid", "in", attFileBoIds);
        multiCardQFilter.and(new QFilter("shiftdate", ">=", startDate));
        // The card queries reach one day past endDate, while buildData only iterates
        // startDate..endDate, so rows for that extra day are loaded but not reported.
        multiCardQFilter.and(new QFilter("shiftdate", "<=", WTCDateUtils.addDays(endDate, 1)));
        DynamicObject[] multiCardDyArr = multiCardHelper.loadDynamicObjectArray(new QFilter[]{multiCardQFilter});
        // The inner Collectors.toMap has no merge function, so two rows of one bo with the same
        // shiftdate make it throw IllegalStateException; the grouping relies on one card per bo
        // and date.
        Map<Long, Map<Date, DynamicObject>> fileBoMultiCardMap = Arrays.stream(multiCardDyArr).collect(Collectors.groupingBy(dy -> {
            return WTCDynamicObjectUtils.getBaseDataId(dy, "attfilebo");
        }, Collectors.toMap(dy -> {
            return dy.getDate("shiftdate");
        }, dy -> {
            return dy;
        })));
        HRBaseServiceHelper onceCardHelper = new HRBaseServiceHelper("wtpm_oncecard");
        QFilter onceCardQFilter = new QFilter("attfile.boid", "in", attFileBoIds);
        onceCardQFilter.and(new QFilter("shiftdate", ">=", startDate));
        onceCardQFilter.and(new QFilter("shiftdate", "<=", WTCDateUtils.addDays(endDate, 1)));
        DynamicObject[] onceCardDyArr = onceCardHelper.queryOriginalArray("oncepoint,device.address,attfilebo,shiftdate,shift,presetbiz1,presetbiz2", new QFilter[]{onceCardQFilter});
        Map<Long, Map<Date, DynamicObject>> fileBoOnceCardMap = Arrays.stream(onceCardDyArr).collect(Collectors.groupingBy(dy -> {
            return WTCDynamicObjectUtils.getBaseDataId(dy, "attfilebo");
        }, Collectors.toMap(dy -> {
            return dy.getDate("shiftdate");
        }, dy -> {
            return dy;
        })));
        Set<Long> shiftIdSet = Arrays.stream(multiCardDyArr).map(dy -> {
            return WTCDynamicObjectUtils.getBaseDataId(dy, "shift");
        }).collect(Collectors.toSet());
        shiftIdSet.addAll(Arrays.stream(onceCardDyArr).map(dy -> {
            return WTCDynamicObjectUtils.getBaseDataId(dy, "shift");
        }).collect(Collectors.toSet()));
        QFilter shiftIdFilter = new QFilter("id", "in", shiftIdSet);
        HRBaseServiceHelper shiftHelper = new HRBaseServiceHelper("wtbd_shift");
        ShiftService shiftService = ShiftService.getInstance();
        // Each shift row is turned into a Shift once; duplicate ids keep the first.
        Map<Long, Shift> shiftMap = Arrays.stream(shiftHelper.loadDynamicObjectArray(new QFilter[]{shiftIdFilter})).collect(Collectors.toMap(dy -> {
            return dy.getLong("id");
        }, shiftService::getShiftByDynamicObj, (item1, item2) -> {
            return item1;
        }));
        return buildData(new CardDetailBuildDto(attFileBoIds, startDate, endDate, shiftMap, fileBoAttModeMap, fileBoMultiCardMap, fileBoOnceCardMap));
    }

    /**
     * For every bo and every date in range, stores a map with "attfileboid" and either "errMsg",
     * when no mode version covers the date, or "type" plus shift sequences and card points. The
     * shift for a date comes from that date's card, so shift keys appear only when a card exists.
     * ONES_CARD adds the once point, and MANY_CARD adds the multi-card list only when a shift was
     * found.
     */
    private Map<Long, Map<Date, Map<String, Object>>> buildData(CardDetailBuildDto dto) {
        Map<Long, Map<Date, Map<String, Object>>> result = new HashMap<>(16);
        Set<Long> attFileBoIds = dto.getAttFileBoIds();
        Date startDate = dto.getStartDate();
        Date endDate = dto.getEndDate();
        Map<Long, Shift> shiftMap = dto.getShiftMap();
        Map<Long, List<DynamicObject>> fileBoAttModeMap = dto.getFileBoAttModeMap();
        Map<Long, Map<Date, DynamicObject>> fileBoMultiCardMap = dto.getFileBoMultiCardMap();
        Map<Long, Map<Date, DynamicObject>> fileBoOnceCardMap = dto.getFileBoOnceCardMap();
        WTCTimeLineService lineService = WTCTimeLineService.getInstance();
        List<Date> allDates = WTCDateUtils.getDays(startDate, endDate);
        for (Long attFileBoId : attFileBoIds) {
            List<DynamicObject> attModeScheduleList = fileBoAttModeMap.get(attFileBoId);
            Map<Date, Map<String, Object>> perDayMap = new HashMap<>(16);
            for (Date date : allDates) {
                Map<String, Object> detailMap = new HashMap<>(16);
                perDayMap.put(date, detailMap);
                detailMap.put("attfileboid", attFileBoId);
                DynamicObject versionDy = lineService.getVersionDy(date, attModeScheduleList);
                if (versionDy == null) {
                    detailMap.put("errMsg", ResManager.loadKDString("未设置考勤方式。", "signcardservice_101", "wtc-wtpm-business", new Object[0]));
                } else {
                    String attMode = versionDy.getString("mode");
                    detailMap.put("type", attMode);
                    Map<Date, DynamicObject> onceCardMap = fileBoOnceCardMap.get(attFileBoId);
                    Map<Date, DynamicObject> multiCardMap = fileBoMultiCardMap.get(attFileBoId);
                    Shift shift = getShift(shiftMap, attMode, onceCardMap, multiCardMap, date);
                    List<ShiftDetail> shiftDetailList = null;
                    if (shift != null && WTCCollections.isNotEmpty(shift.getShiftDetailList())) {
                        shiftDetailList = shift.getShiftDetailList().stream().filter(detail -> {
                            return !StringUtils.equals(detail.getOutWorkType(), "B");
                        }).collect(Collectors.toList());
                        List<Map<String, String>> shiftSeqList = new ArrayList<>(shiftDetailList.size());
                        for (ShiftDetail detail : shiftDetailList) {
                            Map<String, String> shiftSeq = new HashMap<>(4);
                            detail.setCheckDate(date);
                            shiftSeq.put("start", WTCDateUtils.date2Str(detail.getAbsoluteShiftStartDate(), "yyyy-MM-dd HH:mm:ss"));
                            shiftSeq.put("end", WTCDateUtils.date2Str(detail.getAbsoluteShiftEndDate(), "yyyy-MM-dd HH:mm:ss"));
                            shiftSeq.put("isWorkTimeEnd", String.valueOf(detail.isWorkTimeEnd()));
                            shiftSeq.put("isWorkTimeStart", String.valueOf(detail.isWorkTimeStart()));
                            shiftSeqList.add(shiftSeq);
                        }
                        detailMap.put("shift", shiftSeqList);
                        // Here "offshift" is getOffNonPlan alone, whereas getShiftInfo also
                        // requires isOff.
                        detailMap.put("offshift", String.valueOf(shift.getOffNonPlan()));
                    }
                    if (AttModeEnum.ONES_CARD.getCode().equals(attMode)) {
                        DynamicObject onceCard = WTCCollections.isNotEmpty(onceCardMap) ? onceCardMap.get(date) : null;
                        if (onceCard != null) {
                            Date oncePoint = onceCard.getDate("oncepoint");
                            detailMap.put("sign", WTCDateUtils.date2Str(oncePoint, "yyyy-MM-dd HH:mm:ss"));
                            detailMap.put("signaddress", onceCard.getString("device.address"));
                            detailMap.put("presetbiz1", onceCard.getString("presetbiz1"));
                            detailMap.put("presetbiz2", onceCard.getString("presetbiz2"));
                        }
                    } else if (AttModeEnum.MANY_CARD.getCode().equals(attMode) && shift != null) {
                        DynamicObject multiCard = WTCCollections.isNotEmpty(multiCardMap) ? multiCardMap.get(date) : null;
                        if (multiCard != null && WTCCollections.isNotEmpty(multiCard.getDynamicObjectCollection("entryentity"))) {
                            // The off-non-plan flag alone chooses the first/last layout of
                            // getMultiCardForOffShift.
                            boolean offShift = shift.getOffNonPlan();
                            List<Map<String, String>> signCardList = new ArrayList<>(4);
                            DynamicObjectCollection multiEntry = multiCard.getDynamicObjectCollection("entryentity");
                            if (offShift) {
                                getMultiCardForOffShift(multiEntry, signCardList);
                            } else if (WTCCollections.isNotEmpty(shiftDetailList)) {
                                for (ShiftDetail detail : shiftDetailList) {
                                    detail.setCheckDate(date);
                                    Map<String, String> signCard = new HashMap<>(16);
                                    signCard.put("needsignon", String.valueOf(detail.isWorkTimeStart()));
                                    if (detail.isWorkTimeStart()) {
                                        fillStartWork(signCard, detail, multiEntry);
                                    }
                                    signCard.put("needsignoff", String.valueOf(detail.isWorkTimeEnd()));
                                    if (detail.isWorkTimeEnd()) {
                                        fillEndWork(signCard, detail, multiEntry);
                                    }
                                    signCardList.add(signCard);
                                }
                            }
                            detailMap.put("sign", signCardList);
                        }
                    }
                }
            }
            result.put(attFileBoId, perDayMap);
        }
        return result;
    }

    /**
     * Returns the shift referenced by that date's card of the mode's card type. No card leads to a
     * lookup of id 0, and any mode other than ONES_CARD or MANY_CARD returns null.
     */
    private Shift getShift(Map<Long, Shift> shiftMap, String attMode, Map<Date, DynamicObject> onceCardMap, Map<Date, DynamicObject> multiCardMap, Date date) {
        if (AttModeEnum.ONES_CARD.getCode().equals(attMode)) {
            DynamicObject onceCard = WTCCollections.isNotEmpty(onceCardMap) ? onceCardMap.get(date) : null;
            long shiftId = onceCard != null ? WTCDynamicObjectUtils.getBaseDataId(onceCard, "shift") : 0L;
            return WTCCollections.isNotEmpty(shiftMap) ? shiftMap.get(shiftId) : null;
        }
        if (AttModeEnum.MANY_CARD.getCode().equals(attMode)) {
            DynamicObject multiCard = WTCCollections.isNotEmpty(multiCardMap) ? multiCardMap.get(date) : null;
            long shiftId = multiCard != null ? WTCDynamicObjectUtils.getBaseDataId(multiCard, "shift") : 0L;
            return WTCCollections.isNotEmpty(shiftMap) ? shiftMap.get(shiftId) : null;
        }
        return null;
    }
}
