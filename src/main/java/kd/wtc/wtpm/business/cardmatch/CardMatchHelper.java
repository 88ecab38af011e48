/*
 * Static helpers for the card-matching batch task, which pairs employees' raw sign cards with the
 * must-sign points of their shifts and stores the results as multi, once, check and lack card
 * records. The query methods fill lookup maps on a shared MatchTaskVo: sign cards, take-card
 * configs, rules and shifts, manual point-tag logs, leave and trip bills, and the neighbouring
 * days' first and last cards. For each file and day, setAttMode, setTimeZone and setAttCard fill a
 * MatchVo, and the matching methods then compute UTC windows from the shift details and time
 * sequences and add cards to the task's sets. batchSaveEffectiveCards writes those sets after
 * deleting the existing records in the task range, except frozen, archive-controlled or
 * concurrency-excluded ones. saveMatchExLogs and callBackDispatchTask report per-file status and
 * sub-task counts back to the task framework, and processException does the same after a crash.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlItem;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateRequest;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateResponse;
import kd.sdk.wtc.wtp.business.archctrl.model.DateRange;
import kd.sdk.wtc.wtpm.model.cardmatch.MultiCardEntryExt;
import kd.sdk.wtc.wtpm.model.cardmatch.MultiCardExt;
import kd.wtc.wtbs.business.archctrl.ArchiveControlSupport;
import kd.wtc.wtbs.business.bill.TripBillService;
import kd.wtc.wtbs.business.bill.VaBillService;
import kd.wtc.wtbs.business.caltask.common.WTCCalSubTaskEntity;
import kd.wtc.wtbs.business.caltask.common.WTCCalTaskDetailEntity;
import kd.wtc.wtbs.business.helper.WTCTaskServiceHelper;
import kd.wtc.wtbs.business.history.service.WTCCommonHisService;
import kd.wtc.wtbs.business.servicehelper.WTCServiceHelper;
import kd.wtc.wtbs.business.task.common.WTCSubTaskStatus;
import kd.wtc.wtbs.business.task.common.WTCTaskDetailStatus;
import kd.wtc.wtbs.business.task.executor.WTCTaskParam;
import kd.wtc.wtbs.business.task.sharding.std.WTCTaskCalShardingDetail;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.evaluation.EvaluationServiceHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.enums.AttModeEnum;
import kd.wtc.wtbs.common.enums.signcard.PointTagEnum;
import kd.wtc.wtbs.common.enums.signcard.TaskCardModeEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.Page;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.model.bill.tp.TpBillParseParam;
import kd.wtc.wtbs.common.model.bill.tp.TpBillVo;
import kd.wtc.wtbs.common.model.bill.tp.TpBillWithTimeVo;
import kd.wtc.wtbs.common.model.bill.tp.rpc.AttFilesTpBillReq;
import kd.wtc.wtbs.common.model.bill.va.VaBillParseParam;
import kd.wtc.wtbs.common.model.bill.va.VaBillVo;
import kd.wtc.wtbs.common.model.bill.va.VaBillWithTimeVo;
import kd.wtc.wtbs.common.model.bill.va.rpc.AttFilesVaBillReq;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.evaluation.ShiftDetail;
import kd.wtc.wtbs.common.model.shift.RefDateType;
import kd.wtc.wtbs.common.model.sign.CheckCard;
import kd.wtc.wtbs.common.model.sign.CheckCardEntry;
import kd.wtc.wtbs.common.model.sign.MultiCard;
import kd.wtc.wtbs.common.model.sign.MultiCardEntry;
import kd.wtc.wtbs.common.model.sign.OnceCard;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.TimeSeq;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.BeanUtils;
import kd.wtc.wtbs.wtom.common.rpc.OtDutyDateStartEndTime;
import kd.wtc.wtpm.common.config.ConfigName;
import kd.wtc.wtpm.common.vo.cardmatch.ExLogVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchDetailVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.OffRangeVo;
import kd.wtc.wtpm.common.vo.cardmatch.ShiftVo;
import kd.wtc.wtpm.common.vo.cardmatch.TaskSummaryVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;
import kd.wtc.wtpm.constants.sign.CardMatchKDString;
import kd.wtc.wtpm.enums.MatchStatusEnum;

/**
 * Holds no state of its own apart from the logger and a shared exception-detail helper. Every
 * method is static and works on the MatchTaskVo or MatchVo passed in, changing their maps and sets
 * in place, so calls made for one task share whatever those objects already hold. Implementing
 * CardMatchConstants brings that interface's constants into scope.
 */
public class CardMatchHelper implements CardMatchConstants {

    private static final Log LOG = LogFactory.getLog(CardMatchHelper.class);

    /**
     * 异常记录
     */
    private static final HRBaseServiceHelper EX_DETAIL_HELPER = new HRBaseServiceHelper("wtpm_matchexdetail");

    /**
     * @param localDate     考勤日期
     * @param signTime      打卡时间
     * @param isSignOn      是否上班卡
     * @param tmpTimeSeq    时间段
     * @description: 获取应打卡信息
     * @return: kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo
     */
    public static MustSignInfoVo getMustSignInfo(LocalDate localDate,
                                                 LocalDateTime signTime,
                                                 Boolean isSignOn,
                                                 TimeSeq tmpTimeSeq) {
        // Builds one must-sign point from a time sequence. Date, absolute sign time and sequence
        // number are always copied. Only the start-side rule, before and after scopes and
        // same-length value are set when isSignOn is TRUE, and only the end-side ones otherwise,
        // so the other side's fields keep their defaults. A null isSignOn counts as an end card
        // because only Boolean.TRUE passes the check.
        MustSignInfoVo mustSignVo = new MustSignInfoVo();
        mustSignVo.setLocalDate(localDate);
        mustSignVo.setAbsoluteSign(signTime);
        mustSignVo.setTimeSeq(tmpTimeSeq.getTimeSeq());
        if (Boolean.TRUE.equals(isSignOn)) {
            mustSignVo.setSignOn(true);
            mustSignVo.setsTakeCardRule(tmpTimeSeq.getStartTakeCardRule());
            mustSignVo.setsBeforeScope(tmpTimeSeq.getStartBeforeScope());
            mustSignVo.setsAfterScope(tmpTimeSeq.getStartAfterScope());
            mustSignVo.setsTakeCardSameLen(tmpTimeSeq.getStartTakeCardSameLen());
        } else {
            mustSignVo.setSignOn(false);
            mustSignVo.seteTakeCardRule(tmpTimeSeq.getEndTakeCardRule());
            mustSignVo.seteBeforeScope(tmpTimeSeq.getEndBeforeScope());
            mustSignVo.seteAfterScope(tmpTimeSeq.getEndAfterScope());
            mustSignVo.seteTakeCardSameLen(tmpTimeSeq.getEndTakeCardSameLen());
        }
        return mustSignVo;
    }

    /**
     * @param localDate 日期
     * @param refDay    参照日期
     * @param secDiff   上下班秒数
     * @description: 获取绝对时间点
     * @return: java.time.LocalDateTime
     */
    public static LocalDateTime getAbsoluteDateTime(LocalDate localDate, String refDay, int secDiff) {
        // Starts at midnight of the attendance date and moves one day forward or back only for the
        // next-day or last-day code; any other refDay, null included, keeps the same day. Then it
        // adds the second offset. Example: date D, next-day code, secDiff 7200 gives D+1 02:00; a
        // same-day code with secDiff 64800 gives D 18:00. The result is local wall time, and
        // callers subtract the file's hour difference to get UTC.
        LocalDateTime rtnTime = localDate.atStartOfDay();
        if (RefDateType.NEXTDAY.code.equals(refDay)) {
            rtnTime = rtnTime.plusDays(1);
        } else if (RefDateType.LASTDAY.code.equals(refDay)) {
            rtnTime = rtnTime.minusDays(1);
        }
        // Offsets over 86400 seconds simply roll into the following day, so a shift detail may
        // express a time past midnight either by refDay or by a large secDiff.
        rtnTime = rtnTime.plusSeconds(secDiff);
        return rtnTime;
    }

    /**
     * 私有构造
     */
    private CardMatchHelper() {
    }

    /**
     * @param matchVo   人员档案考勤信息
     * @param shiftVo   班次
     * @param taskVo    取卡匹配任务信息
     * @description:获取OT加班信息
     * @return: void
     */
    public static void getOverTime(MatchVo matchVo, ShiftVo shiftVo, MatchTaskVo taskVo) {
        // Looks up the employee's overtime span for the match date in the task-wide map (employee
        // id → date → earliest start and latest end) and stores it on the shift in UTC. Any
        // missing level returns early without touching shiftVo, so its overtime fields keep
        // whatever they held: no map at all, no entry for the employee, or nothing for the date.
        if (taskVo.getOtApplyMap() == null) {
            return;
        }
        Map<Date, OtDutyDateStartEndTime> otApplyMap = taskVo.getOtApplyMap().get(matchVo.getEmployeeId());
        if (CollectionUtils.isEmpty(otApplyMap)) {
            return;
        }
        // The inner map is keyed by the MatchVo's match date as a java.util.Date, so the key must
        // be built the same way as the map's keys for the lookup to hit.
        OtDutyDateStartEndTime otDutyApply = otApplyMap.get(matchVo.getMatchDate());
        if (null == otDutyApply) {
            return;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("取卡匹配任务,员工[{}]考勤日期[{}]最早加班[{}]最晚加班[{}]", matchVo.getEmployeeId(),
                    matchVo.getLocalDate(), otDutyApply.getStartTime(), otDutyApply.getEndTime());
        }
        if (otDutyApply.getStartTime() != null) {
            LocalDateTime originStartTime = WTCDateUtils.toLocalDateTime(otDutyApply.getStartTime());
            // Local time minus the file's hour difference gives UTC; with timeDiff 8 an overtime
            // start at 19:00 becomes 11:00. The end time below is converted the same way, and each
            // side is set on its own only when present.
            LocalDateTime startUtc = originStartTime.minusHours(matchVo.getTimeDiff());
            shiftVo.setOtStartFirst(startUtc);
        }
        if (otDutyApply.getEndTime() != null) {
            LocalDateTime originEndTime = WTCDateUtils.toLocalDateTime(otDutyApply.getEndTime());
            LocalDateTime endUtc = originEndTime.minusHours(matchVo.getTimeDiff());
            shiftVo.setOtEndLast(endUtc);
        }
    }

    /**
     * @param taskVo      匹配任务信息
     * @param stopStatus  终止状态
     * @param exLogList   异常记录
     * @description: 保存异常日志
     * @return: void
     */
    public static void saveMatchExLogs(MatchTaskVo taskVo, boolean stopStatus, List<ExLogVo> exLogList) {
        // Writes exception detail rows for one task shard. A stopped task gets one generic not-run
        // row per detail, dated at the task start. Otherwise the collected exception logs are
        // saved after the type filter below. Each branch ends in a single save call.
        HRBaseServiceHelper exDetailHelper = new HRBaseServiceHelper("wtpm_matchexdetail");
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("wtpm_matchexdetail");
        if (stopStatus) {
            // The array is sized to the detail count and num walks it in step with the loop, so
            // every slot is filled before saving.
            DynamicObject[] exLogDys = new DynamicObject[taskVo.getDetailList().size()];
            int num = 0;
            for (MatchDetailVo detailVo : taskVo.getDetailList()) {
                DynamicObject stopLog = new DynamicObject(mainEntityType);
                stopLog.set("attfileid", detailVo.getAttFileBoId());
                stopLog.set("evadate", taskVo.getStartDate());
                // Every stop row carries the same localized not-run text and the task id, with the
                // file BO id as attfileid, so one row per file marks it as untouched by this run.
                stopLog.set("exinfo", CardMatchKDString.stopNotRun());
                stopLog.set("taskid", taskVo.getTaskId());
                exLogDys[num] = stopLog;
                num++;
            }
            exDetailHelper.save(exLogDys);
        } else {
            // Nothing is written when no exceptions were collected, because this returns before
            // the save call.
            if (CollectionUtils.isEmpty(exLogList)) {
                return;
            }
            DynamicObjectCollection logCollection = new DynamicObjectCollection();
            // Details are grouped by file BO id so each log can find its file's outcome. When a
            // file has several details, only the first one's status is consulted below.
            Map<Long, List<MatchDetailVo>> detailMap = taskVo.getDetailList().stream().collect(
                    Collectors.groupingBy(MatchDetailVo::getAttFileBoId));
            for (ExLogVo exLog : exLogList) {
                // 如果是失败的档案,则当前类型错误不保留
                boolean keepExLog = true;
                long attFileBoId = exLog.getAttFileId();
                // Only type 1 logs are filtered: they are dropped when their file's first detail
                // did not end in SUCCESS. Logs of other types, and logs whose file has no detail,
                // are always kept.
                if (exLog.getType() == 1 && !HRMapUtils.isEmpty(detailMap)) {
                    List<MatchDetailVo> detailVos = detailMap.get(attFileBoId);
                    if (HRCollUtil.isNotEmpty(detailVos)) {
                        MatchDetailVo detail = detailVos.get(0);
                        if (detail.getMatchStatusEnum() != MatchStatusEnum.SUCCESS) {
                            keepExLog = false;
                        }
                    }
                }
                if (keepExLog) {
                    DynamicObject exResult = new DynamicObject(mainEntityType);
                    exResult.set("attfileid", exLog.getAttFileId());
                    exResult.set("evadate", exLog.getMatchDate());
                    exResult.set("exinfo", exLog.getDesc());
                    exResult.set("taskid", exLog.getMatchTaskId());
                    logCollection.add(exResult);
                }

            }
            // Saved even when every log was filtered out, in which case the collection is empty.
            exDetailHelper.save(logCollection);
        }
    }

    /**
     * @param taskVo      匹配任务信息
     * @param summary     匹配任务汇总实体（Map封装）
     * @param runSuccess  任务执行状态
     * @param stopStatus  终止状态
     * @description: 回调分片任务
     * @return: void
     */
    public static void callBackDispatchTask(MatchTaskVo taskVo, TaskSummaryVo summary, boolean runSuccess, boolean stopStatus) {
        //1.回填明细结果
        List<WTCCalTaskDetailEntity> taskDetailEntities = new ArrayList<>(taskVo.getDetailList().size());
        // Reports the shard's outcome back to the task framework in two writes. First goes one
        // detail entity per file, with its real date range and status. Then come the sub-task
        // totals. Status counts are computed from taskVo's details, while the person total comes
        // from the summary.
        for (MatchDetailVo detailVo : taskVo.getDetailList()) {
            WTCCalTaskDetailEntity detailEntity = new WTCCalTaskDetailEntity();
            detailEntity.setTaskId(detailVo.getTaskId());
            detailEntity.setSubTaskId(detailVo.getSubTaskId());
            detailEntity.setEmployeeId(detailVo.getEmployeeId());
            detailEntity.setAttFileId(detailVo.getAttFileId());
            detailEntity.setAttFileBoId(detailVo.getAttFileBoId());
            detailEntity.setRealCalStartDate(detailVo.getStartDate());
            detailEntity.setRealCalEndDate(detailVo.getEndDate());
            // When stopStatus is true every detail is reported as NOT_ACCOUNT whatever its own
            // match status. Otherwise the MatchStatusEnum code is mapped with
            // WTCTaskDetailStatus.from, so the two enums must share codes.
            detailEntity.setTaskDetailState(stopStatus ? WTCTaskDetailStatus.NOT_ACCOUNT
                    : WTCTaskDetailStatus.from(detailVo.getMatchStatusEnum().getCode()));
            taskDetailEntities.add(detailEntity);
        }
        // Rows are matched by sub-task id and file BO id, so each detail must carry the sub-task
        // id it was dispatched with.
        WTCTaskServiceHelper.batchUpdateTaskDetailInfoBySubTaskIdAndAttFileBoId(taskDetailEntities, "wtpm_match");

        //2.回填子计算任务回调结果
        WTCCalSubTaskEntity subTaskEntity = new WTCCalSubTaskEntity();
        subTaskEntity.setId(taskVo.getSubTaskId());
        subTaskEntity.setTaskId(taskVo.getTaskId());
        // The start is the time the match task began, taken from taskVo. End and refresh are the
        // moment of this callback.
        subTaskEntity.setStartDate(taskVo.getStartTime());
        subTaskEntity.setEndDate(new Date());
        subTaskEntity.setRefreshTime(new Date());
        // Status precedence: a failed run is ERROR even if it was also stopped, a successful
        // stopped run is TERMINATED, and anything else is FINISHED.
        subTaskEntity.setSubTaskStatus(!runSuccess ? WTCSubTaskStatus.ERROR
                : stopStatus ? WTCSubTaskStatus.TERMINATED : WTCSubTaskStatus.FINISHED);
        List<MatchDetailVo> notRunFiles = taskVo.getDetailList().stream()
                .filter(detailVo -> detailVo.getMatchStatusEnum() == MatchStatusEnum.NOT_ACCOUNT)
                .collect(Collectors.toList());
        // When stopped, every file in the summary counts as not run and the run, failed and
        // succeeded counts are forced to zero. The total is always the sum of the three detail
        // status buckets, so details whose status is none of those three are left out of it.
        subTaskEntity.setNotRunAttFile(stopStatus ? summary.getAttFileBoIds().size() : notRunFiles.size());
        List<MatchDetailVo> failFiles = taskVo.getDetailList().stream()
                .filter(detailVo -> detailVo.getMatchStatusEnum() == MatchStatusEnum.FAIL)
                .collect(Collectors.toList());
        subTaskEntity.setFailedAttFile(stopStatus ? 0 : failFiles.size());
        List<MatchDetailVo> successFiles = taskVo.getDetailList().stream()
                .filter(detailVo -> detailVo.getMatchStatusEnum() == MatchStatusEnum.SUCCESS)
                .collect(Collectors.toList());
        subTaskEntity.setSucceedAttFile(stopStatus ? 0 : successFiles.size());
        subTaskEntity.setRunAttFile(stopStatus ? 0 : (successFiles.size() + failFiles.size()));
        subTaskEntity.setTotalAttFile(notRunFiles.size() + successFiles.size() + failFiles.size());
        // Total persons come from the summary's employee set, which may differ from the number of
        // distinct employees in the details.
        subTaskEntity.setTotalAttPerson(summary.getEmployeeIds().size());

        List<Long> successPersonIds = successFiles.stream().map(MatchDetailVo::getEmployeeId).collect(Collectors.toList());
        List<Long> notRunPersonIds = notRunFiles.stream().map(MatchDetailVo::getEmployeeId).collect(Collectors.toList());
        List<Long> failPersonIds = failFiles.stream().map(MatchDetailVo::getEmployeeId).collect(Collectors.toList());
        // Person counts use exclusive buckets. An employee is a success only if none of their
        // files is not-run or failed, and not-run only if none of their files succeeded or failed.
        // Failures are the remainder of the summary's total. Example: employee A has one
        // successful and one failed file, employee B one successful file, total 2 → success 1 (B),
        // not-run 0, failed 2−1−0 = 1 (A).
        int successPersonSize = (int)successPersonIds.stream().filter(e -> !notRunPersonIds.contains(e))
                .filter(e -> !failPersonIds.contains(e)).distinct().count();
        int notRunPersonSize = (int)notRunPersonIds.stream().filter(e -> !successPersonIds.contains(e))
                .filter(e -> !failPersonIds.contains(e)).distinct().count();
        int failPersonSize = subTaskEntity.getTotalAttPerson() - successPersonSize - notRunPersonSize;
        subTaskEntity.setSucceedAttPerson(successPersonSize);
        subTaskEntity.setNotRunAttPerson(notRunPersonSize);
        subTaskEntity.setFailedAttPerson(failPersonSize);
        // Run persons are successes plus failures, so total = run + not-run holds by construction.
        subTaskEntity.setRunAttPerson(successPersonSize + failPersonSize);
        WTCTaskServiceHelper.updateTaskSub("wtpm_match", subTaskEntity);
    }

    /**
     * @param taskParams  任务参数
     * @description: 取卡匹配任务异常后置处理
     * @return: void
     */
    public static void processException(WTCTaskParam taskParams) {
        // Fallback after the shard crashed. Every sharding detail is marked NOT_ACCOUNT with no
        // real dates and gets a system-exception log without an evaluation date, and the sub-task
        // is closed as ERROR. With no shard details nothing is written at all, not even the
        // sub-task status.
        List<Object> shardingDetails = taskParams.getTaskShardingDetails();
        if (WTCCollections.isEmpty(shardingDetails)) {
            return;
        }
        List<WTCCalTaskDetailEntity> taskDetailEntities = new ArrayList<>(shardingDetails.size());
        DynamicObjectCollection logCollection = new DynamicObjectCollection();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("wtpm_matchexdetail");
        for (Object shardingDetailObj : shardingDetails) {
            // The framework hands the details over as Object and each is cast to
            // WTCTaskCalShardingDetail, so a list of another type fails here with
            // ClassCastException before anything is saved.
            WTCTaskCalShardingDetail shardingDetail = (WTCTaskCalShardingDetail)shardingDetailObj;
            WTCCalTaskDetailEntity taskDetailEntity = new WTCCalTaskDetailEntity();
            taskDetailEntity.setTaskId(taskParams.getMainTaskId());
            taskDetailEntity.setSubTaskId(taskParams.getTaskId());
            taskDetailEntity.setEmployeeId(shardingDetail.getEmployeeId());
            taskDetailEntity.setAttFileId(shardingDetail.getAttFileId());
            taskDetailEntity.setAttFileBoId(shardingDetail.getAttFileBoId());
            taskDetailEntity.setRealCalStartDate(null);
            taskDetailEntity.setRealCalEndDate(null);
            taskDetailEntity.setTaskDetailState(WTCTaskDetailStatus.NOT_ACCOUNT);
            taskDetailEntities.add(taskDetailEntity);
            //异常日志记录
            DynamicObject stopLog = new DynamicObject(mainEntityType);
            stopLog.set("attfileid", shardingDetail.getAttFileBoId());
            stopLog.set("evadate", null);
            stopLog.set("exinfo", CardMatchKDString.sysExceptionTips());
            stopLog.set("taskid", taskParams.getMainTaskId());
            logCollection.add(stopLog);
        }
        // Detail states are written before the logs and the sub-task row. If a later write fails,
        // the details are already marked as not run.
        WTCTaskServiceHelper.batchUpdateTaskDetailInfoBySubTaskIdAndAttFileBoId(taskDetailEntities, "wtpm_match");
        EX_DETAIL_HELPER.save(logCollection);
        // The shard detail count is used for both the file and the person totals, and all of them
        // are reported as not run. Start, end and refresh times are all the current moment.
        int fileSize = shardingDetails.size();
        //回填子任务结果
        WTCCalSubTaskEntity subTaskEntity = new WTCCalSubTaskEntity();
        Date nowDate = WTCDateUtils.toDate(LocalDateTime.now());
        subTaskEntity.setStartDate(nowDate);
        subTaskEntity.setEndDate(nowDate);
        subTaskEntity.setRefreshTime(nowDate);
        subTaskEntity.setId(taskParams.getTaskId());
        subTaskEntity.setTaskId(taskParams.getMainTaskId());
        subTaskEntity.setRefreshTime(new Date());
        //设置人数和档案状态
        subTaskEntity.setRunAttPerson(0);
        subTaskEntity.setFailedAttPerson(0);
        subTaskEntity.setSucceedAttPerson(0);
        subTaskEntity.setNotRunAttPerson(fileSize);
        subTaskEntity.setTotalAttPerson(fileSize);
        subTaskEntity.setSucceedAttFile(0);
        subTaskEntity.setFailedAttFile(0);
        subTaskEntity.setRunAttFile(0);
        subTaskEntity.setNotRunAttFile(fileSize);
        subTaskEntity.setTotalAttFile(fileSize);
        subTaskEntity.setSubTaskStatus(WTCSubTaskStatus.ERROR);
        // The category comes from the task parameters rather than the fixed wtpm_match used in
        // callBackDispatchTask.
        WTCTaskServiceHelper.updateTaskSub(taskParams.getTaskCategory(), subTaskEntity);
    }

    /**
     * @param taskVo         匹配任务信息
     * @param offShift       是否休息班次
     * @param signCard       签到卡
     * @param matchVo        人员档案考勤信息
     * @description: 保存一次卡
     * @return: void
     */
    public static void saveOnceCard(MatchTaskVo taskVo, boolean offShift, SignCard signCard, MatchVo matchVo) {
        // Builds the once-card result for one file and day and always adds it to the task's
        // once-card set, even without a sign. A card left with no once point later becomes a lack
        // record in batchSaveLackCards, unless the shift is off or not planned. The once range
        // stays empty for an off shift.
        OnceCard onceCard = new OnceCard();
        onceCard.setEmployeeId(matchVo.getEmployeeId());
        onceCard.setOrgId(matchVo.getOrgId());
        onceCard.setAttCard(matchVo.getAttCardNo());
        onceCard.setShiftDate(matchVo.getLocalDate());
        onceCard.setShiftId(matchVo.getShift().getId());
        onceCard.setAttFileId(matchVo.getAttFileId());
        onceCard.setAttFileBoId(matchVo.getAttFileBoId());
        onceCard.setAttFileTimeZoneId(matchVo.getTimeZoneId());
        onceCard.setOnceRange(offShift ? "" : matchVo.getShift().getOneCardType());
        onceCard.setWeek(matchVo.getWeek());
        onceCard.setDateTypeId(matchVo.getDateTypeId());
        onceCard.setOffShift(matchVo.getShift().isOff());
        onceCard.setNotPlan(matchVo.getShift().getOffNonPlan());
        // Sign data is copied only when the card is non-empty and has both a UTC and a local
        // point. A default SignCard, as returned by getOffShiftOnceSignCard when nothing matches,
        // leaves the once card without a point.
        if (!HRObjectUtils.isEmpty(signCard)) {
            // 有打卡时记录首末卡
            if ((null != signCard.getSignPointUtc()) && (null != signCard.getSignPoint())) {
                // The single once point serves as the day's first and last card, so the same UTC
                // time goes into both the work-start and work-end maps, creating the employee's
                // inner map on first use. getWorkEffectivePoints fills the same maps from saved
                // data.
                Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap().get(matchVo.getEmployeeId());
                if (null == workStartMap) {
                    workStartMap = new HashMap<>(16);
                }
                workStartMap.put(matchVo.getLocalDate(), signCard.getSignPointUtc());
                taskVo.getWorkStartMap().put(matchVo.getEmployeeId(), workStartMap);

                Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap().get(matchVo.getEmployeeId());
                if (null == workEndMap) {
                    workEndMap = new HashMap<>(16);
                }
                workEndMap.put(matchVo.getLocalDate(), signCard.getSignPointUtc());
                taskVo.getWorkEndMap().put(matchVo.getEmployeeId(), workEndMap);

                onceCard.setTimeZoneId(signCard.getTimeZoneId());
                onceCard.setSourceId(signCard.getSource());
                onceCard.setDeviceId(signCard.getDeviceId());
                onceCard.setOncePointUtc(signCard.getSignPointUtc());
                onceCard.setOncePoint(signCard.getSignPoint());
                onceCard.setAccessTag(signCard.getAccessTag());
                // The tag is computed from the UTC point and the file's hour difference against
                // the attendance date, not taken from the sign card's own pointTag.
                String signTag = getPointTag(signCard.getSignPointUtc(), matchVo.getLocalDate(),
                    matchVo.getTimeDiff());
                onceCard.setPointTag(signTag);
                onceCard.setSignCardId(signCard.getId());
                onceCard.setApplyReasonId(signCard.getApplyReasonId());
                onceCard.setPresetBiz1(signCard.getPresetBiz1());
                onceCard.setPresetBiz2(signCard.getPresetBiz2());
            }
        }
        // The set relies on OnceCard's equals and hashCode, so adding a card equal to one already
        // present leaves the set unchanged.
        taskVo.getOnceCardSet().add(onceCard);
    }

    /**
     * @param pointTime 打卡时间
     * @param attDate   计算日期
     * @param diffHours 时区差
     * @description: 获取考勤标记
     * @return: java.lang.String
     */
    public static String getPointTag(LocalDateTime pointTime, LocalDate attDate, int diffHours) {
        // Shifts the UTC card time by the hour difference to get local time, then compares its
        // calendar date with the attendance date. A compare result of -1 (card date earlier)
        // yields AUTO_NEXT, 1 (card date later) yields AUTO_PREVIOUS, and any other result
        // AUTO_CURRENT. Example: UTC 23:30 on day D with difference 8 → local 07:30 on D+1;
        // against attendance date D the result is 1, so AUTO_PREVIOUS.
        pointTime = pointTime.plusHours(diffHours);
        LocalDate localDate = pointTime.toLocalDate();
        int flag = localDate.compareTo(attDate);
        switch (flag) {
            case -1:
                return PointTagEnum.AUTO_NEXT.getCode();
            case 1:
                return PointTagEnum.AUTO_PREVIOUS.getCode();
            default:
                return PointTagEnum.AUTO_CURRENT.getCode();
        }
    }

    /**
     * @param matchVo       人员档案考勤信息
     * @description: 初始化休息班次签卡
     * @return: kd.wtc.wtbs.common.model.sign.MultiCard
     */
    public static MultiCard initOffMultiCard(MatchVo matchVo) {
        // Fills only the header of a multi card from the match info; the entry list is not set
        // here, so callers add the entries. The off-shift and not-plan flags come from the shift
        // and later decide in batchSaveLackCards whether lack records are produced.
        MultiCard multiCard = new MultiCard();
        multiCard.setEmployeeId(matchVo.getEmployeeId());
        multiCard.setOrgId(matchVo.getOrgId());
        multiCard.setAttCard(matchVo.getAttCardNo());
        multiCard.setShiftDate(matchVo.getLocalDate());
        multiCard.setShiftId(matchVo.getShift().getId());
        multiCard.setAttFileId(matchVo.getAttFileId());
        multiCard.setAttFileBoId(matchVo.getAttFileBoId());
        multiCard.setAttFileTimeZoneId(matchVo.getTimeZoneId());
        multiCard.setWeek(matchVo.getWeek());
        multiCard.setDateTypeId(matchVo.getDateTypeId());
        multiCard.setOffShift(matchVo.getShift().isOff());
        multiCard.setNotPlan(matchVo.getShift().getOffNonPlan());
        return multiCard;
    }

    /**
     * @param matchVo       人员档案考勤信息
     * @param startUtc      范围开始时间(UTC)
     * @param endUtc        范围结束时间(UTC)
     * @param shiftVo       班次
     * @param signsInOffSet 左右偏移的签卡集合
     * @description: 休班获取可用的第一次卡
     * @return: kd.wtc.wtbs.common.model.sign.SignCard
     */
    public static SignCard getOffShiftOnceSignCard(MatchVo matchVo, LocalDateTime startUtc, LocalDateTime endUtc,
                                                   ShiftVo shiftVo, List<SignCard> signsInOffSet) {
        // Narrows the window [startUtc, endUtc] so it stays clear of neighbouring shifts. The
        // start moves up to the later of the previous shift's last must-sign and last actual sign.
        // The end moves down to the earlier of the next shift's first must-sign and first actual
        // sign. The first card of signsInOffSet inside the window is returned, so the list's order
        // decides which card wins.
        LocalDateTime validStartUtc = startUtc;
        LocalDateTime validEndUtc = endUtc;
        if ((null != shiftVo.getPreMustSignLast()) && shiftVo.getPreMustSignLast().isAfter(startUtc)) {
            // 取时间靠后的
            validStartUtc = shiftVo.getPreMustSignLast();
        }
        // This compares against validStartUtc, which may already have moved, so the start ends up
        // at the latest of the three times; the end bound below takes the earliest in the same
        // way.
        if ((null != shiftVo.getPreActualSignLast()) && shiftVo.getPreActualSignLast().isAfter(validStartUtc)) {
            validStartUtc = shiftVo.getPreActualSignLast();
        }
        if ((null != shiftVo.getNextMustSignFirst()) && shiftVo.getNextMustSignFirst().isBefore(endUtc)) {
            validEndUtc = shiftVo.getNextMustSignFirst();
        }
        if ((null != shiftVo.getNextActualSignFirst()) && shiftVo.getNextActualSignFirst().isBefore(validEndUtc)) {
            validEndUtc = shiftVo.getNextActualSignFirst();
        }
        List<SignCard> signList;
        if (!CollectionUtils.isEmpty(signsInOffSet)) {
            LocalDateTime finalStartUtc = validStartUtc;
            LocalDateTime finalEndUtc = validEndUtc;
            // Bounds are exclusive by default. A card exactly at the start is included only when
            // the start stayed at startUtc and no previous must-sign sits on it, meaning it is
            // null or earlier. Example: start 08:00 unchanged, previous must-sign 07:00 → a card
            // at 08:00 counts; previous must-sign exactly 08:00 → it does not.
            if (validStartUtc.isAfter(startUtc)) {
                signList = signsInOffSet.stream()
                    .filter(sign -> sign.getSignPointUtc().isAfter(finalStartUtc) && sign.getSignPointUtc()
                        .isBefore(finalEndUtc))
                    .collect(Collectors.toList());
            } else if (validStartUtc.isEqual(startUtc)) {
                if ((null == shiftVo.getPreMustSignLast()) || shiftVo.getPreMustSignLast().isBefore(startUtc)) {
                    // 前一次应打卡不在起点之后时包含起点
                    signList = signsInOffSet.stream()
                        .filter(sign -> (sign.getSignPointUtc().isEqual(finalStartUtc) || sign.getSignPointUtc()
                            .isAfter(finalStartUtc)) && sign.getSignPointUtc().isBefore(finalEndUtc))
                        .collect(Collectors.toList());
                } else {
                    signList = signsInOffSet.stream()
                        .filter(sign -> sign.getSignPointUtc().isAfter(finalStartUtc) && sign.getSignPointUtc()
                            .isBefore(finalEndUtc))
                        .collect(Collectors.toList());
                }
            } else {
                signList = signsInOffSet.stream()
                    .filter(sign -> sign.getSignPointUtc().isAfter(finalStartUtc) && sign.getSignPointUtc()
                        .isBefore(finalEndUtc))
                    .collect(Collectors.toList());
            }
        } else {
            // With no candidate cards, an empty list flows into the same return as a filter that
            // matched nothing.
            signList = new ArrayList<>(1);
        }
        // No match returns a new empty SignCard rather than null. saveOnceCard, for one, treats a
        // card with null points as no sign.
        return CollectionUtils.isEmpty(signList) ? new SignCard() : signList.get(0);
    }

    /**
     * @param preShiftVo    前一个班次
     * @description: 获取前一个班次的最后一个打卡点
     * @return: java.time.LocalDateTime
     */
    public static LocalDateTime getPreShiftLastSignPoint(ShiftVo preShiftVo) {
        // Returns the later of the shift's previous must-sign and previous actual sign. If only
        // one is set, that one is returned, and null when both are null. On equal times the
        // must-sign is returned, which is the same instant.
        LocalDateTime lastSignsPoint = null;
        if ((null != preShiftVo.getPreMustSignLast()) && (null == preShiftVo.getPreActualSignLast())) {
            lastSignsPoint = preShiftVo.getPreMustSignLast();
        } else if ((null != preShiftVo.getPreActualSignLast()) && (null == preShiftVo.getPreMustSignLast())) {
            lastSignsPoint = preShiftVo.getPreActualSignLast();
        } else if ((null != preShiftVo.getPreMustSignLast()) && (null != preShiftVo.getPreActualSignLast())) {
            lastSignsPoint = preShiftVo.getPreActualSignLast().isAfter(preShiftVo.getPreMustSignLast()) ?
                    preShiftVo.getPreActualSignLast() : preShiftVo.getPreMustSignLast();
        }
        return lastSignsPoint;
    }

    /**
     * @param rangeVo       休息期间范围
     * @param shiftVo       排班信息
     * @param matchVo       人员档案考勤信息
     * @param signCardsBo   签卡集合
     * @description: 获取休息班次的第一次卡
     * @return: kd.wtc.wtbs.common.model.sign.SignCard
     */
    public static SignCard getOffShiftFirstSignCard(OffRangeVo rangeVo, ShiftVo shiftVo, MatchVo matchVo,
                                                    List<SignCard> signCardsBo) {
        // Picks the first usable card of an off-shift rest range and starts by dropping cards
        // tagged "off". The boundary left by the previous shift is whichever of its last actual
        // and last must-sign is later, with ties going to the must-sign, and the filters below
        // keep only cards after it. The range start matters only in the shared-card branch.
        // Returns null when nothing qualifies.
        LocalDateTime rangeStart = rangeVo.getRangeStart();
        SignCard offShiftFirstSign = null;
        // 去掉下班卡
        List<SignCard> offShiftOnceSigns = signCardsBo.stream()
            .filter(sign -> !StringUtils.equals("off", sign.getAccessTag()))
            .collect(Collectors.toList());
        // The two flags exclude each other. At most one is true, and both are false only when the
        // previous shift has neither an actual nor a must-sign point, in which case the
        // "off"-filtered list is used unchanged.
        boolean preActualAfterMust = (null != shiftVo.getPreActualSignLast()) && ((null == shiftVo.getPreMustSignLast())
            || shiftVo.getPreActualSignLast().isAfter(shiftVo.getPreMustSignLast()));
        boolean preMustAfterActual = (null != shiftVo.getPreMustSignLast()) && ((null == shiftVo.getPreActualSignLast())
            || !shiftVo.getPreActualSignLast().isAfter(shiftVo.getPreMustSignLast()));
        if (matchVo.getTakeCardRule().isCardShare()) {
            // 默认取实际的前一次卡；如果前一次卡只有应打卡,取应打卡
            if (preActualAfterMust && !shiftVo.getPreActualSignLast().isBefore(rangeStart)) {
                offShiftOnceSigns = offShiftOnceSigns.stream()
                    .filter(sign -> sign.getSignPointUtc().isEqual(shiftVo.getPreActualSignLast()))
                    .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(offShiftOnceSigns)) {
                    offShiftOnceSigns = signCardsBo.stream()
                        .filter(sign -> sign.getSignPointUtc().isAfter(shiftVo.getPreActualSignLast()))
                        .collect(Collectors.toList());
                }
            } else if (preMustAfterActual) {
                // Here the full card list is filtered strictly after the previous must-sign, so
                // the earlier "off" exclusion no longer applies. The non-shared branch below does
                // the same with whichever boundary is later.
                offShiftOnceSigns = signCardsBo.stream()
                    .filter(sign -> sign.getSignPointUtc().isAfter(shiftVo.getPreMustSignLast()))
                    .collect(Collectors.toList());
            }
        } else {
            if (preActualAfterMust) {
                offShiftOnceSigns = signCardsBo.stream()
                    .filter(sign -> sign.getSignPointUtc().isAfter(shiftVo.getPreActualSignLast()))
                    .collect(Collectors.toList());
            } else if (preMustAfterActual) {
                offShiftOnceSigns = signCardsBo.stream()
                    .filter(sign -> sign.getSignPointUtc().isAfter(shiftVo.getPreMustSignLast()))
                    .collect(Collectors.toList());
            }
        }
        // The first element is taken as is, so signCardsBo is expected to be in ascending time
        // order for it to be the earliest card.
        if (!CollectionUtils.isEmpty(offShiftOnceSigns)) {
            offShiftFirstSign = offShiftOnceSigns.get(0);
        }
        return offShiftFirstSign;
    }

    /**
     * @param rangeVo       休息期间
     * @param shiftVo       排班信息
     * @param matchVo       人员档案考勤信息
     * @param signCardsBo   签卡集合
     * @param firstDateTime 第一卡
     * @description: 获取休息班次的最后一次卡
     * @return: kd.wtc.wtbs.common.model.sign.SignCard
     */
    public static SignCard getOffShiftLastSignCard(OffRangeVo rangeVo, ShiftVo shiftVo, MatchVo matchVo,
                                                   List<SignCard> signCardsBo, LocalDateTime firstDateTime) {
        // Mirror of getOffShiftFirstSignCard for the end of a rest range. "on" cards are skipped,
        // and the boundary is the earlier of the next shift's first actual and first must-sign,
        // with ties going to the must-sign. Cards must be strictly before that boundary. With card
        // sharing, the next shift's first actual card is reused when it is not after the range
        // end. The last card of the filtered list is returned.
        LocalDateTime rangeEnd = rangeVo.getRangeEnd();
        SignCard offShiftLastSign = null;
        // 共享休息时段后一卡判断时去掉上班卡
        List<SignCard> offShiftOnceSigns = signCardsBo.stream()
            .filter(sign -> !StringUtils.equals("on", sign.getAccessTag()))
            .collect(Collectors.toList());
        // As with the first-card flags, at most one of these is true; when the next shift has no
        // point at all the "on"-filtered list is kept unchanged.
        boolean nextActualBeforeMust = (null != shiftVo.getNextActualSignFirst()) && ((null
            == shiftVo.getNextMustSignFirst()) || shiftVo.getNextActualSignFirst()
            .isBefore(shiftVo.getNextMustSignFirst()));
        boolean nextMustBeforeActual = (null != shiftVo.getNextMustSignFirst()) && ((null
            == shiftVo.getNextActualSignFirst()) || !shiftVo.getNextActualSignFirst()
            .isBefore(shiftVo.getNextMustSignFirst()));
        if (matchVo.getTakeCardRule().isCardShare()) {
            // 默认取实际的后一次卡；如果后一次卡只有应打卡,取应打卡
            if (nextActualBeforeMust && !shiftVo.getNextActualSignFirst().isAfter(rangeEnd)) {
                offShiftOnceSigns = offShiftOnceSigns.stream()
                    .filter(sign -> sign.getSignPointUtc().isEqual(shiftVo.getNextActualSignFirst()))
                    .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(offShiftOnceSigns)) {
                    offShiftOnceSigns = signCardsBo.stream()
                        .filter(sign -> sign.getSignPointUtc().isBefore(shiftVo.getNextActualSignFirst()))
                        .collect(Collectors.toList());
                }
            } else if (nextMustBeforeActual) {
                offShiftOnceSigns = signCardsBo.stream()
                    .filter(sign -> sign.getSignPointUtc().isBefore(shiftVo.getNextMustSignFirst()))
                    .collect(Collectors.toList());
            }
        } else {
            if (nextActualBeforeMust) {
                offShiftOnceSigns = signCardsBo.stream()
                    .filter(sign -> sign.getSignPointUtc().isBefore(shiftVo.getNextActualSignFirst()))
                    .collect(Collectors.toList());
            } else if (nextMustBeforeActual) {
                offShiftOnceSigns = signCardsBo.stream()
                    .filter(sign -> sign.getSignPointUtc().isBefore(shiftVo.getNextMustSignFirst()))
                    .collect(Collectors.toList());
            }
        }
        // 没有第一卡时取最后一次卡
        if ((null == firstDateTime) && !CollectionUtils.isEmpty(offShiftOnceSigns)) {
            // Without a first card, any remaining card may be the last one. With a first card,
            // only cards strictly after it count, so one card is never both first and last.
            // Example: first card 09:00, candidates 09:00 and 17:00 → 17:00; only 09:00 as
            // candidate → null.
            return offShiftOnceSigns.get(offShiftOnceSigns.size() - 1);
        } else if (null != firstDateTime && !CollectionUtils.isEmpty(offShiftOnceSigns)) {
            // 只取第一卡之后的卡
            offShiftOnceSigns = offShiftOnceSigns.stream()
                .filter(sign -> sign.getSignPointUtc().isAfter(firstDateTime))
                .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(offShiftOnceSigns)) {
                return offShiftOnceSigns.get(offShiftOnceSigns.size() - 1);
            }
        }
        if (!CollectionUtils.isEmpty(offShiftOnceSigns)) {
            offShiftLastSign = offShiftOnceSigns.get(offShiftOnceSigns.size() - 1);
        }
        return offShiftLastSign;
    }

    /**
     * @param taskVo  任务信息
     * @description: 批量保存多次卡
     * @return: void
     */
    private static void batchSaveMultiCards(MatchTaskVo taskVo) {
        // Replaces the task's multi-card records. Existing ones in the date range are deleted
        // first, except retained ranges. Then one header with entry rows is built per multi card
        // in the task set, and all are saved in one call. An empty set still performs the delete.
        HRBaseServiceHelper multiCardHelper = new HRBaseServiceHelper("wtpm_multicard");
        // 清除任务档案日期在本次计算任务的日期范围内所有原有数据
        removeCurrentEffectiveCards(multiCardHelper, taskVo);
        Set<MultiCard> multiCards = taskVo.getMultiCardSet();
        if ((null != multiCards) && (multiCards.size() > 0)) {
            DynamicObjectCollection collection = new DynamicObjectCollection();
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("wtpm_multicard");
            for (MultiCard multiCard : multiCards) {
                DynamicObject multiResult = new DynamicObject(mainEntityType);
                multiResult.set("employee", multiCard.getEmployeeId());
                multiResult.set("org", multiCard.getOrgId());
                multiResult.set("attcard", multiCard.getAttCard());
                // LocalDate and LocalDateTime values are turned into Date through the JVM's
                // default zone, so the stored value keeps the same wall-clock reading as in
                // memory.
                multiResult.set("shiftdate",
                        Date.from(multiCard.getShiftDate().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
                multiResult.set("shift", multiCard.getShiftId());
                multiResult.set("attfile", multiCard.getAttFileId());
                multiResult.set("attfilebo", multiCard.getAttFileBoId());
                multiResult.set("week", multiCard.getWeek());
                multiResult.set("datetype", multiCard.getDateTypeId());
                DynamicObjectCollection multiEntryCollection = new DynamicObjectCollection();
                DynamicObjectType multiEntity =
                    multiResult.getDynamicObjectCollection("entryentity").getDynamicObjectType();
                // seq starts at 0 for each card and grows by one per row, so the saved rows keep
                // list order; batchUpdateMultiCards later relies on the first and last rows.
                int seq = 0;
                // 有扩展多次卡时按扩展分录保存
                Map<Long, Map<LocalDate, MultiCardExt>> multiCardExtMap
                        = (Map<Long, Map<LocalDate, MultiCardExt>>)taskVo.getExtMap().get("multiCardExtMap");
                // An extension entry list for this file BO and shift date replaces the computed
                // entries entirely. Its entries may also carry extra fields, each key used
                // directly as a field name of the entry row.
                if (!HRMapUtils.isEmpty(multiCardExtMap) && (null != multiCardExtMap.get(multiCard.getAttFileBoId()))
                        && null != multiCardExtMap.get(multiCard.getAttFileBoId()).get(multiCard.getShiftDate())) {
                    List<MultiCardEntryExt> multiCardEntryExtList = multiCardExtMap.get(multiCard.getAttFileBoId())
                            .get(multiCard.getShiftDate()).getEntryList();
                    for (MultiCardEntryExt entryExt : multiCardEntryExtList) {
                        DynamicObject row = new DynamicObject(multiEntity);
                        row.set("seq", seq++);
                        row.set("employeeid", entryExt.getEmployeeId());
                        row.set("matchdate", WTCDateUtils.toDate(multiCard.getShiftDate()));
                        row.set("mustpoint",
                                null != entryExt.getMustPoint() ? WTCDateUtils.toDate(entryExt.getMustPoint()) : null);
                        row.set("pointdesc", entryExt.getPointDescId());
                        row.set("pointtag", entryExt.getPointTag());
                        row.set("effectivepoint",
                                null != entryExt.getEffectivePoint() ? WTCDateUtils.toDate(entryExt.getEffectivePoint())
                                        : null);
                        row.set("multipointutc", null != entryExt.getMultiPointUtc()
                                ? WTCDateUtils.toDate(entryExt.getMultiPointUtc()) : null);
                        row.set("timezone", entryExt.getTimeZoneId());
                        row.set("source", entryExt.getSourceId());
                        row.set("device", entryExt.getDeviceId());
                        row.set("accesstag", entryExt.getAccessTag());
                        row.set("applyreason",entryExt.getApplyReasonId());
                        row.set("presetbiz1", entryExt.getPresetBiz1());
                        row.set("presetbiz2", entryExt.getPresetBiz2());
                        if (!HRMapUtils.isEmpty(entryExt.getExtFieldMap())) {
                            for (Map.Entry<String, Object> element : entryExt.getExtFieldMap().entrySet()) {
                                row.set(element.getKey(), element.getValue());
                            }
                        }
                        multiEntryCollection.add(row);
                    }
                } else {
                    // Default branch: the computed entries are written as is, including each
                    // entry's own employee id, while matchdate is always the card's shift date.
                    for (MultiCardEntry entry : multiCard.getEntryList()) {
                        DynamicObject row = new DynamicObject(multiEntity);
                        row.set("seq", seq++);
                        row.set("employeeid", entry.getEmployeeId());
                        row.set("matchdate",
                            Date.from(multiCard.getShiftDate().atStartOfDay().atZone(ZoneId.systemDefault())
                                .toInstant()));
                        row.set("mustpoint", null != entry.getMustPoint()
                            ? Date.from(entry.getMustPoint().atZone(ZoneId.systemDefault()).toInstant()) : null);
                        row.set("pointdesc", entry.getPointDescId());
                        row.set("pointtag", entry.getPointTag());
                        row.set("effectivepoint", null != entry.getEffectivePoint()
                            ? Date.from(entry.getEffectivePoint().atZone(ZoneId.systemDefault()).toInstant()) : null);
                        row.set("multipointutc", null != entry.getMultiPointUtc()
                            ? Date.from(entry.getMultiPointUtc().atZone(ZoneId.systemDefault()).toInstant()) : null);
                        row.set("timezone", entry.getTimeZoneId());
                        row.set("source", entry.getSourceId());
                        row.set("device", entry.getDeviceId());
                        row.set("accesstag", entry.getAccessTag());
                        row.set("applyreason", entry.getApplyReasonId());
                        row.set("presetbiz1", entry.getPresetBiz1());
                        row.set("presetbiz2", entry.getPresetBiz2());
                        multiEntryCollection.add(row);
                    }
                }
                multiResult.set("entryentity", multiEntryCollection);
                collection.add(multiResult);
            }
            // One save call covers every card of the task, so headers and entries are written
            // together.
            multiCardHelper.save(collection);
        }
    }

    /**
     * @param taskVo 任务信息
     * @description: 回写多次卡中休息时段数据
     * @return: void
     */
    private static void batchUpdateMultiCards(MatchTaskVo taskVo) {
        // Patches records just outside the task range that getWorkEffectivePoints loaded into
        // taskVo's multi map. For the day before the task start, the last entry of that day's
        // multi card is overwritten with the card held in the off-sign map. updateMultiCardNextDay
        // then does the same for the day after the end, and all touched records are saved
        // together.
        HRBaseServiceHelper multiCardHelper = new HRBaseServiceHelper("wtpm_multicard");
        Map<Long, Map<LocalDate, SignCard>> offSignMap = taskVo.getOffSignMap();
        DynamicObjectCollection collection = new DynamicObjectCollection();
        LocalDate minusLocalDate = taskVo.getStart().minusDays(1);
        // 补写前一天的
        if (!HRMapUtils.isEmpty(offSignMap)) {
            for (Map.Entry<Long, Map<LocalDate, SignCard>> offSignDyEntry : offSignMap.entrySet()) {
                Map<LocalDate, DynamicObject> multiCardDyMap = taskVo.getMultiMap().get(offSignDyEntry.getKey());
                // Only employees whose loaded multi cards include the previous day are processed.
                // Other dates in the employee's off-sign map are ignored.
                if (!HRMapUtils.isEmpty(multiCardDyMap) && (null != multiCardDyMap.get(minusLocalDate))) {
                    for (Map.Entry<LocalDate, SignCard> signCardMapEntry : offSignDyEntry.getValue().entrySet()) {
                        if (signCardMapEntry.getKey().isEqual(minusLocalDate)) {
                            DynamicObject multiCardDy = multiCardDyMap.get(signCardMapEntry.getKey());
                            if (null == multiCardDy) {
                                continue;
                            }
                            SignCard signCard = signCardMapEntry.getValue();
                            DynamicObjectCollection entryEntity = multiCardDy.getDynamicObjectCollection("entryentity");
                            // The last entry row is taken as that day's final card to be replaced.
                            // Only display and source fields change; mustpoint and pointdesc stay
                            // as saved.
                            DynamicObject lastRow = entryEntity.get(entryEntity.size() - 1);
                            // 使用前一天的卡重新计算考勤标记
                            String pointTag = getPointTag(signCard.getSignPointUtc(), signCardMapEntry.getKey(),
                                signCard.getTimeDiff());
                            lastRow.set("pointtag", pointTag);
                            lastRow.set("effectivepoint", WTCDateUtils.toDate(signCard.getSignPoint()));
                            lastRow.set("multipointutc", WTCDateUtils.toDate(signCard.getSignPointUtc()));
                            lastRow.set("timezone", signCard.getTimeZoneId());
                            lastRow.set("source", signCard.getSource());
                            lastRow.set("device", signCard.getDeviceId());
                            lastRow.set("accesstag", signCard.getAccessTag());
                            collection.add(multiCardDy);
                        }
                    }
                }
            }
        }
        // The next-day patches are appended to the same collection, so one save writes both sides.
        updateMultiCardNextDay(taskVo, collection);
        multiCardHelper.save(collection);
    }

    /**
     * @param taskVo     任务信息
     * @param collection 动态对象集合
     * @description: 回写多次卡中上班休息时段数据
     * @return: void
     */
    private static void updateMultiCardNextDay(MatchTaskVo taskVo, DynamicObjectCollection collection) {
        // Same patch as batchUpdateMultiCards for the day after the task end. The on-sign map's
        // card for that date replaces the first entry row of the loaded multi card, and the record
        // is appended to the caller's collection, which the caller saves.
        LocalDate maxLocalDate = taskVo.getEnd().plusDays(1);
        Map<Long, Map<LocalDate, SignCard>> onSignMap = taskVo.getOnSignMap();
        // 补写后一天的
        if (!HRMapUtils.isEmpty(onSignMap)) {
            for (Map.Entry<Long, Map<LocalDate, SignCard>> onSignDyEntry : onSignMap.entrySet()) {
                Map<LocalDate, DynamicObject> multiCardDyMap = taskVo.getMultiMap().get(onSignDyEntry.getKey());
                if (!HRMapUtils.isEmpty(multiCardDyMap) && (null != multiCardDyMap.get(maxLocalDate))) {
                    for (Map.Entry<LocalDate, SignCard> signCardMapEntry : onSignDyEntry.getValue().entrySet()) {
                        if (signCardMapEntry.getKey().isEqual(maxLocalDate)) {
                            DynamicObject multiCardDy = multiCardDyMap.get(signCardMapEntry.getKey());
                            if (null == multiCardDy) {
                                continue;
                            }
                            SignCard signCard = signCardMapEntry.getValue();
                            DynamicObjectCollection entryEntity = multiCardDy.getDynamicObjectCollection("entryentity");
                            // 上班卡
                            DynamicObject firstRow = entryEntity.get(0);
                            // 使用后一天的卡重新计算考勤标记
                            String signTag = getPointTag(signCard.getSignPointUtc(), signCardMapEntry.getKey(),
                                signCard.getTimeDiff());
                            firstRow.set("pointtag", signTag);
                            firstRow.set("effectivepoint", WTCDateUtils.toDate(signCard.getSignPoint()));
                            firstRow.set("multipointutc", WTCDateUtils.toDate(signCard.getSignPointUtc()));
                            firstRow.set("timezone", signCard.getTimeZoneId());
                            firstRow.set("source", signCard.getSource());
                            firstRow.set("device", signCard.getDeviceId());
                            firstRow.set("accesstag", signCard.getAccessTag());
                            collection.add(multiCardDy);
                        }
                    }
                }
            }
        }
    }

    /**
     * @param cardHelper  人事基础实体帮助类
     * @param taskVo      任务信息
     * @description: 清除任务档案日期在本次计算任务的日期范围内的原有数据
     * @return: void
     */
    private static void removeCurrentEffectiveCards(HRBaseServiceHelper cardHelper, MatchTaskVo taskVo) {
        //1.查询所有总数据
        QFilter filterDefault = new QFilter("shiftdate", ">=", taskVo.getStartDate())
            .and(new QFilter("shiftdate", "<=", taskVo.getEndDate()))
            .and(new QFilter("attfilebo", "in", taskVo.getAttFileBoIds()));
        // Queries every record of the given entity whose shift date lies in the task range and
        // whose file BO is in the task. All of them start out marked for deletion, and retained
        // ranges and excluded files are then taken back out of that set before the batched delete.
        DynamicObject[] dynamicObjects = cardHelper.queryOriginalArray("id,shiftdate,attfilebo",
            new QFilter[] {filterDefault});
        Set<Long> removeIds = Arrays.stream(dynamicObjects).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        //2.排除所有需要保留的档案
        final int batchSize = WTCAppContextHelper.getWTCParams()
            .getIntValue(ConfigName.BATCH_DELETE_SIZE, 999);
        // The batch size is the WTC parameter BATCH_DELETE_SIZE, 999 when unset. With no
        // frozen-range map, no archive-control map and no concurrency exclusions, everything found
        // is deleted at once.
        if (HRMapUtils.isEmpty(taskVo.getRetainMap()) && HRMapUtils.isEmpty(taskVo.getRetainForArchiveControlMap())
                && WTCCollections.isEmpty(taskVo.getExcludeForConcurrencyMatchFileBoIdSet())) {
            batchDelete(cardHelper, new ArrayList<>(removeIds), batchSize);
            return;
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("cardmatch,delete[{}],query data", cardHelper.getEntityName());
        }
        // Records are grouped by file BO id so each file's retain range is applied only to its own
        // records.
        Map<Long, List<DynamicObject>> dyGroupByFileBoMap = Arrays.stream(dynamicObjects).collect(
                Collectors.groupingBy(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attfilebo")));
        if (LOG.isInfoEnabled()) {
            LOG.info("cardmatch,delete[{}],need retain data group size[{}]", cardHelper.getEntityName(),
                    taskVo.getRetainMap().size());
        }
        Set<Long> excludeMatchFileBoIdSet = taskVo.getExcludeForConcurrencyMatchFileBoIdSet();
        for (Map.Entry<Long, List<DynamicObject>> entry : dyGroupByFileBoMap.entrySet()) {
            // A file without a range in one map still goes through the other map and the
            // concurrency exclusions.
            if (!HRMapUtils.isEmpty(taskVo.getRetainMap())) {
                String dateRangeStr = taskVo.getRetainMap().get(entry.getKey());
                if (HRStringUtils.isNotEmpty(dateRangeStr)) {
                    // Retain ranges are stored as "startMillis_endMillis" strings by retainFrozenDate,
                    // and ids whose shift date falls inside the inclusive range are kept. Example:
                    // "1000_5000" keeps a record dated at millisecond 3000 and deletes one at 6000.
                    String[] dateStr = dateRangeStr.split("_");
                    long start = Long.parseLong(dateStr[0]);
                    long end = Long.parseLong(dateStr[1]);
                    notRemoveRetainIds(entry.getValue(), removeIds, start, end);
                }
            }
            if (!HRMapUtils.isEmpty(taskVo.getRetainForArchiveControlMap())) {
                String dateRangeStr = taskVo.getRetainForArchiveControlMap().get(entry.getKey());
                if (HRStringUtils.isNotEmpty(dateRangeStr)) {
                    String[] dateStr = dateRangeStr.split("_");
                    long start = Long.parseLong(dateStr[0]);
                    long end = Long.parseLong(dateStr[1]);
                    // Archive-control ranges use the same string format, written by
                    // retainArchiveControlDate, and are applied on top of the frozen range, so a
                    // record kept by either survives.
                    notRemoveRetainIds(entry.getValue(), removeIds, start, end);
                }
            }
            List<DynamicObject> dys = entry.getValue();
            Long attFileBoId = entry.getKey();
            // A file in the concurrency exclusion set keeps all its records in range, whatever
            // their dates.
            if (WTCCollections.isNotEmpty(excludeMatchFileBoIdSet) && excludeMatchFileBoIdSet.contains(attFileBoId) &&
                    WTCCollections.isNotEmpty(dys)) {
                List<Long> excludeIds = dys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
                removeIds.removeAll(excludeIds);
            }
        }
        // Deletion runs over a copy of the remaining id set, in the set's iteration order.
        batchDelete(cardHelper, new ArrayList<>(removeIds), batchSize);
    }

    /**
     * @param cardHelper     实体辅助帮助类
     * @param ids            删除 id 集合
     * @param batchSize      批删除间隔区间大小
     * @description: 分批删除数据
     * @return: void
     */
    private static void batchDelete(HRBaseServiceHelper cardHelper, List<Long> ids, final int batchSize) {
        // Splits ids into consecutive sublists of batchSize and deletes each with its own call.
        // Example: 2500 ids with batch size 999 → (2500+998)/999 = 3 batches of 999, 999 and 502.
        // An empty list deletes nothing but still logs the elapsed time in debug mode.
        long start = System.currentTimeMillis();
        if (WTCCollections.isNotEmpty(ids)) {
            int size = ids.size();
            // The sublists are views of ids, so the list must not change while the batches are
            // deleted.
            List<List<Long>> batches = IntStream.range(0, (size + batchSize - 1) / batchSize)
                    .mapToObj(i -> ids.subList(i * batchSize, Math.min(((i + 1) * batchSize), size)))
                    .collect(Collectors.toList());
            for (List<Long> batch : batches) {
                cardHelper.delete(batch.toArray());
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("batchDelete.entity[{}].cost[{}]ms", cardHelper.getEntityName(), System.currentTimeMillis() -
                    start);
        }
    }

    /**
     * @param groupDys           当前实体的所有数据
     * @param allRemoveIds       所有可能需要删除的entityId的集合
     * @param frozenStartDate    保留开始日期
     * @param frozenEndDate      保留结束日期
     * @description: 过滤掉不需要删除的id
     * @return: void
     */
    private static void notRemoveRetainIds(List<DynamicObject> groupDys, Set<Long> allRemoveIds, long frozenStartDate, long frozenEndDate) {
        // Removes from allRemoveIds each record whose shift date is on or between the two
        // millisecond bounds, after HRDateTimeUtils turns them into Dates. Records outside stay
        // marked for deletion.
        if (HRCollUtil.isEmpty(groupDys)) {
            return;
        }
        for (DynamicObject groupDy : groupDys) {
            Date matchDate = groupDy.getDate("shiftdate");
            Long entityId = groupDy.getLong("id");
            if (!matchDate.before(HRDateTimeUtils.convertDate(frozenStartDate)) && !matchDate.after(HRDateTimeUtils.convertDate(frozenEndDate))) {
                allRemoveIds.remove(entityId);
            }
        }
    }

    /**
     * @param details     班次明细
     * @param timeSeqList 时间段
     * @param localDate   考勤日期
     * @description:  获取班次应打卡信息
     * @return: java.util.List<kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo>
     */
    public static List<MustSignInfoVo> getShiftMustSignList(List<ShiftDetail> details, List<TimeSeq> timeSeqList,
                                                            LocalDate localDate) {
        //获取班次明细中的上下班卡
        List<ShiftDetail> shiftMustSign = getMustSignShiftDetails(details);
        // Pairs shift details with take-card time sequences position by position to produce one
        // day's ordered must-sign points. Each detail with both start and end flags is split into
        // a start-only and an end-only copy, and each time sequence appears once per configured
        // rule, so both lists follow start-then-end order. If a copy fails or matchTakeShape finds
        // the shapes differ, an empty list is returned rather than a partial one.
        List<MustSignInfoVo> mustSignList = new ArrayList<>();
        // Without time sequences there is nothing to pair, so no must-sign points are produced
        // even if the shift has work details.
        if (CollectionUtils.isEmpty(timeSeqList)) {
            return mustSignList;
        }
        //获取时段配置中的上下班卡,使用先上后下的顺序
        List<TimeSeq> timeSeqs = new ArrayList<>(timeSeqList.size());
        // A sequence with both start and end rules is added twice, matching the split of details
        // below. Example: one detail 09:00–18:00 with both flags and one sequence with both rules
        // give details [start, end] and sequences [seq, seq].
        for (TimeSeq timeSeq : timeSeqList) {
            if (HRStringUtils.isNotEmpty(timeSeq.getStartTakeCardRule())) {
                timeSeqs.add(timeSeq);
            }
            if (HRStringUtils.isNotEmpty(timeSeq.getEndTakeCardRule())) {
                timeSeqs.add(timeSeq);
            }
        }
        // 按照上班卡,下班卡排序
        List<ShiftDetail> shiftSeq = new ArrayList<>(timeSeqList.size());
        try {
            for (ShiftDetail mustSignDetail : shiftMustSign) {
                if (mustSignDetail.isWorkTimeStart()) {
                    ShiftDetail shiftDetail = new ShiftDetail();
                    // The copy is filled from mustSignDetail through BeanUtils.copyProperties and then
                    // clears the opposite flag, so each entry of shiftSeq is strictly a start or
                    // an end point. Work time and the punch-point entry id are set again
                    // explicitly.
                    BeanUtils.copyProperties(shiftDetail, mustSignDetail);
                    shiftDetail.setWorkTimeEnd(false);
                    shiftDetail.setWorkTime(mustSignDetail.getWorkTime());
                    shiftDetail.setStartPunchCardPointEntryId(mustSignDetail.getStartPunchCardPointEntryId());
                    shiftSeq.add(shiftDetail);
                }
                if (mustSignDetail.isWorkTimeEnd()) {
                    ShiftDetail shiftDetail = new ShiftDetail();
                    BeanUtils.copyProperties(shiftDetail, mustSignDetail);
                    shiftDetail.setWorkTimeStart(false);
                    shiftDetail.setWorkTime(mustSignDetail.getWorkTime());
                    shiftDetail.setEndPunchCardPointEntryId(mustSignDetail.getEndPunchCardPointEntryId());
                    shiftSeq.add(shiftDetail);
                }
            }
        } catch (Exception e) {
            // A copy failure is only logged, and the day gets no must-sign points.
            LOG.warn("取卡匹配,应打卡点处理异常", e);
            return mustSignList;
        }
        boolean isNotSame = !matchTakeShape(shiftSeq, timeSeqs); //形状不一致时不计算
        if (isNotSame) {
            return mustSignList;
        }
        // Index i walks both lists together, which holds only because matchTakeShape confirmed
        // equal sizes. Start copies take their time from refStartDay and shiftStartDate with the
        // sequence's start rule; end copies use refEndDay and shiftEndDate with the end rule.
        for (int i = 0; i < shiftSeq.size(); i++) {
            ShiftDetail shiftDetail = shiftSeq.get(i);
            TimeSeq timeSeq = timeSeqs.get(i);
        if (shiftDetail.isWorkTimeStart()) {
            LocalDateTime absoluteDateTime =
                getAbsoluteDateTime(localDate, shiftDetail.getRefStartDay(), shiftDetail.getShiftStartDate());
            MustSignInfoVo startMustSign = getMustSignInfo(localDate, absoluteDateTime, Boolean.TRUE, timeSeq);
            // The punch-point entry id links each must-sign point back to its shift detail row.
            startMustSign.setShiftParPointId(shiftDetail.getStartPunchCardPointEntryId());
            mustSignList.add(startMustSign);
        }
        if (shiftDetail.isWorkTimeEnd()) {
            LocalDateTime absoluteDateTime =
                getAbsoluteDateTime(localDate, shiftDetail.getRefEndDay(), shiftDetail.getShiftEndDate());
            MustSignInfoVo endMustSign = getMustSignInfo(localDate, absoluteDateTime, Boolean.FALSE, timeSeq);
            endMustSign.setShiftParPointId(shiftDetail.getEndPunchCardPointEntryId());
            mustSignList.add(endMustSign);
        }
    }
        return mustSignList;
    }

    /**
     * @param details 班次明细
     * @description: 获取班次明细中的上下班卡
     * @return: java.util.List<kd.wtc.wtbs.common.model.evaluation.ShiftDetail>
     */
    private static List<ShiftDetail> getMustSignShiftDetails(List<ShiftDetail> details) {
        // Keeps only details that carry at least one must-sign point. Rows whose outWorkType is
        // "B" and rows that are neither work start nor work end are skipped, and the order is
        // preserved.
        List<ShiftDetail> detailVoList = new ArrayList<>(details.size());
        for (ShiftDetail detail : details) {
            String outWorkType = detail.getOutWorkType();
            boolean isOutWorkTypeB =  StringUtils.equals(outWorkType, "B"); //休息
            boolean isNonPlan = (!detail.isWorkTimeStart()) && (!detail.isWorkTimeEnd()); //不打卡
            if (isOutWorkTypeB || isNonPlan) {
                continue;
            }
            detailVoList.add(detail);
        }
        return detailVoList;
    }

    /**
     * @param shiftSeq    班次排序
     * @param timeSeqList 时间段
     * @description: 比较班次明细和时段是否符合
     * @return: boolean
     */
    private static boolean matchTakeShape(List<ShiftDetail> shiftSeq, List<TimeSeq> timeSeqList) {
        // Returns true only when the lists have equal length and, position by position, each start
        // copy meets a sequence with a start rule and each end copy one with an end rule. Example:
        // details [start, end] against sequences [A, B] where B has no end rule → false at index
        // 1.
        if (shiftSeq.size() != timeSeqList.size()) {
            return false;
        }
        int num = 0;
        for (ShiftDetail detail : shiftSeq) {
            TimeSeq timeSeq = timeSeqList.get(num);
            boolean hasStartRule = !StringUtils.isEmpty(timeSeq.getStartTakeCardRule());
            if (detail.isWorkTimeStart() && !hasStartRule) {
                return false; //数据不匹配
            }
            if (hasStartRule && detail.isWorkTimeStart()) {
                num++;
                continue;
            }
            boolean hasEndRule = !StringUtils.isEmpty(timeSeq.getEndTakeCardRule());
            if (detail.isWorkTimeEnd() && !hasEndRule) {
                return false; //数据不匹配
            }
            num++;
        }
        return true;
    }

    /**
     * @param matchVo     人员档案考勤信息
     * @param signCardVos 签卡
     * @param shiftDetails 班次明细
     * @param localDate   考勤日期
     * @description: 获取班次明细范围内的最早卡
     * @return: kd.wtc.wtbs.common.model.sign.SignCard
     */
    public static SignCard getFirstSignCard(MatchVo matchVo, List<SignCard> signCardVos, List<ShiftDetail> shiftDetails,
                                            LocalDate localDate) {
        // Walks the shift details in order and converts each one's start and end to UTC with the
        // file's hour difference. The first card in list order within that inclusive window is
        // returned, and the first detail with any such card wins. Null when no window contains a
        // card. Example: detail 09:00–12:00 local, difference 8 → window 01:00–04:00 UTC.
        SignCard signCard = null;
        for (ShiftDetail detail : shiftDetails) {
            LocalDateTime absoluteStartTime =
                getAbsoluteDateTime(localDate, detail.getRefStartDay(), detail.getShiftStartDate());
            LocalDateTime earliestTimeUtc = absoluteStartTime.minusHours(matchVo.getTimeDiff());
            LocalDateTime absoluteEndTime =
                getAbsoluteDateTime(localDate, detail.getRefEndDay(), detail.getShiftEndDate());
            LocalDateTime latestTimeUtc = absoluteEndTime.minusHours(matchVo.getTimeDiff());
            List<SignCard> legalSignCards = signCardVos.stream().filter(
                    sign -> (earliestTimeUtc.isBefore(sign.getSignPointUtc()) && latestTimeUtc.isAfter(sign.getSignPointUtc()))
                            || earliestTimeUtc.equals(sign.getSignPointUtc()) || latestTimeUtc
                        .equals(sign.getSignPointUtc()))
                    .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(legalSignCards)) {
                signCard = legalSignCards.get(0);
                break;
            }
        }
        return signCard;
    }

    /**
     * 设置考勤方式
     *
     * @param taskVo
     * @param date
     */
    public static void setAttMode(MatchTaskVo taskVo, Date date, MatchVo matchVo) {
        // Picks the first attendance-mode row whose start and end dates both exist and enclose the
        // date inclusively, and sets its mode on matchVo. With no rows or no matching row, the
        // mode already on matchVo is kept.
        List<DynamicObject> modeEntry = taskVo.getAttModeMap().get(matchVo.getAttFileBoId());
        if (null == modeEntry) {
            return;
        }
        for (DynamicObject attMode : modeEntry) {
            if ((attMode.getDate("startdate") != null) && (attMode.getDate("startdate").compareTo(date) <= 0) && (
                    attMode.getDate("enddate") != null) && (attMode.getDate("enddate").compareTo(date) >= 0)) {
                matchVo.setAttMode(attMode.getString(AttFileScheduleConfig.MODE.getKey()));
                break;
            }
        }
    }

    /**
     * @param taskVo    任务信息
     * @param date      日期
     * @param matchVo   人员档案考勤信息
     * @description: 设置时区和时差
     * @return: void
     */
    public static void setTimeZone(MatchTaskVo taskVo, LocalDate date, MatchVo matchVo) {
        // Besides the day's own time zone, records the hour difference valid on the day before and
        // on the day after; getNextShiftMustFirst uses the next-day value. Every row is checked,
        // so if ranges overlap the last matching row wins. Bounds are inclusive and converted in
        // the system zone.
        List<DynamicObject> timeZoneList = taskVo.getTimeZoneMap().get(matchVo.getAttFileBoId());
        if (CollectionUtils.isEmpty(timeZoneList)) {
            // Without rows the method only logs, leaving the time zone and all three differences
            // at whatever matchVo already holds.
            LOG.info("取卡匹配任务,员工[{}]在考勤日期[{}]不存在考勤档案的时区信息", matchVo.getEmployeeId(), date);
            return;
        }
        //前后一天加入时差的识别
        LocalDate preDate = date.minusDays(1);
        LocalDate nextDate = date.plusDays(1);
        for (DynamicObject timeZoneDy : timeZoneList) {
            LocalDate startDate = WTCDateUtils.toLocalDate(timeZoneDy.getDate("startdate"));
            LocalDate endDate = WTCDateUtils.toLocalDate(timeZoneDy.getDate("enddate"));
            int timeDiff = timeZoneDy.getInt("tz.timedif");
            if ((startDate != null) && (startDate.compareTo(date) <= 0) && (endDate != null) && (
                    endDate.compareTo(date) >= 0)) {
                matchVo.setTimeDiff(timeDiff);
                matchVo.setTimeZoneId(timeZoneDy.getLong("tz.id"));
                matchVo.setTimeZoneNo(timeZoneDy.getString("tz.number"));
            }
            if ((startDate != null) && (startDate.compareTo(preDate) <= 0) && (endDate != null) && (
                    endDate.compareTo(preDate) >= 0)) {
                matchVo.setPreTimeDiff(timeDiff);
            }
            if ((startDate != null) && (startDate.compareTo(nextDate) <= 0) && (endDate != null) && (
                    endDate.compareTo(nextDate) >= 0)) {
                matchVo.setNextTimeDiff(timeDiff);
            }
        }
    }

    /**
     * @param taskVo 任务信息
     * @param date 日期
     * @param matchVo 人员档案考勤信息
     * @description: 设置考勤卡号
     * @return: void
     */
    public static void setAttCard(MatchTaskVo taskVo, Date date, MatchVo matchVo) {
        // Same inclusive first-match lookup as setAttMode, on the attendance-card schedule; the
        // card number stays unchanged when no row covers the date.
        List<DynamicObject> cardEntry = taskVo.getAttCardMap().get(matchVo.getAttFileBoId());
        if (null == cardEntry) {
            return;
        }
        for (DynamicObject attCard : cardEntry) {
            if ((attCard.getDate("startdate") != null) && (attCard.getDate("startdate").compareTo(date) <= 0)
                    && (attCard.getDate("enddate") != null) && (attCard.getDate("enddate").compareTo(date) >= 0)) {
                matchVo.setAttCardNo(attCard.getString(AttFileScheduleConfig.CARD.getKey()));
                break;
            }
        }
    }

    /**********校验类方法********/

    /**
     * @param shiftDate   考勤日期
     * @param employeeId  员工ID
     * @param attFileBoId 档案信息
     * @description: 档案检查
     * @return: java.lang.String
     */
    public static String isLegalAttFile(Date shiftDate, Long employeeId, Long attFileBoId) {
        // Checks two things in order: first that the file is not frozen on the date, then that its
        // attendance mode is neither empty, no-card nor once-card. The first failure comes back as
        // a message prefixed with the formatted date, and null means the file passes.
        LocalDate localDate = shiftDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        String strDate = WTCInteDateUtil.formatDateBySysTzAndUserFmt(shiftDate);
        // 冻结的不能编辑
        String frozenMsg = isFrozenAttFile(shiftDate, employeeId);
        if (HRStringUtils.isNotEmpty(frozenMsg)) {
            return frozenMsg;
        }
        //1.考勤方式检查
        Set<Long> attFileBoIds = new HashSet<>(2);
        attFileBoIds.add(attFileBoId);
        AttFileScheduleQueryParam attParam = new AttFileScheduleQueryParam();
        attParam.setFileBoIdSet(attFileBoIds);
        Map<Long, List<DynamicObject>> attModeMap =
            AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleConfig.MODE, attParam);
        // A null result from the schedule service means no mode data at all. A map without this
        // file falls through to getAttMode, which returns an empty string for a null list, so that
        // case is reported with the no-card message.
        if (attModeMap == null) {
            return strDate + ResManager.loadKDString("不存在考勤方式。", "CardMatchHelper_1",
                "wtc-wtpm-business", new Object[0]);
        }
        List<DynamicObject> modeEntry = attModeMap.get(attFileBoId);
        String attMode = getAttMode(modeEntry, localDate);
        if (StringUtils.isEmpty(attMode) || AttModeEnum.NO_CARD.getCode().equals(attMode)) {
            return strDate + ResManager.loadKDString("考勤方式为不打卡。", "CardMatchHelper_2",
                "wtc-wtpm-business", new Object[0]);
        }
        if (!StringUtils.isEmpty(attMode) && AttModeEnum.ONES_CARD.getCode().equals(attMode)) {
            return strDate + ResManager.loadKDString("考勤方式为一次卡。", "CardMatchHelper_3",
                "wtc-wtpm-business", new Object[0]);
        }
        return null;
    }

    /**
     * @param shiftDate   考勤日期
     * @param employeeId  员工ID
     * @description: 数据是否冻结
     * @return: java.lang.String
     */
    public static String isFrozenAttFile(Date shiftDate, Long employeeId) {
        // Queries the employee's attendance files valid on that date without permission checks and
        // uses only the first record. The date is frozen when both frozen bounds are set and it
        // lies between them inclusively; a missing bound means not frozen. With no file at all,
        // the no-attendance-file message is returned.
        String strDate = WTCInteDateUtil.formatDateBySysTzAndUserFmt(shiftDate);
        AttFileQueryParam param = new AttFileQueryParam(shiftDate, shiftDate);
        param.setEmployeeId(employeeId);
        String queryFields = "id,wtteinfo.frozenstartdate,wtteinfo.frozenenddate";
        param.setProperties(queryFields);
        param.setAuthCheck(Boolean.FALSE);
        List<DynamicObject> attFileList = AttFileQueryServiceImpl.getInstance().queryAttFiles(param);
        if (CollectionUtils.isEmpty(attFileList)) {
            return strDate + ResManager
                    .loadKDString("不存在考勤档案。", "CardMatchHelper_0", "wtc-wtpm-business");
        }
        Date frozenStart = attFileList.get(0).getDate("wtteinfo.frozenstartdate");
        Date frozenEnd = attFileList.get(0).getDate("wtteinfo.frozenenddate");
        if ((null != frozenStart && !shiftDate.before(frozenStart)) && (
                null != frozenEnd && !shiftDate.after(frozenEnd))) {
            return strDate + ResManager
                .loadKDString("人员考勤期间已冻结，不允许修改。", "CardMatchHelper_10",
                    "wtc-wtpm-business");
        }
        return null;
    }

    /**
     * @param modeEntry 考勤方式(历史)
     * @param date      当前日期
     * @description: 考勤方式
     * @return: java.lang.String
     */
    public static String getAttMode(List<DynamicObject> modeEntry, LocalDate date) {
        // A row applies when start <= date <= end. A null list gives the empty string.
        String attMode = "";
        if (null == modeEntry) {
            return attMode;
        }
        for (DynamicObject modeDy : modeEntry) {
            LocalDate startDate = WTCDateUtils.toLocalDate(modeDy.getDate("startdate"));
            LocalDate endDate = WTCDateUtils.toLocalDate(modeDy.getDate("enddate"));
            if ((startDate != null) && (startDate.compareTo(date) <= 0) && (endDate != null) && (
                    endDate.compareTo(date) >= 0)) {
                attMode = modeDy.getString(AttFileScheduleConfig.MODE.getKey());
                break;
            }
        }
        return attMode;
    }

    /**
     * @param shiftDate   考勤日期
     * @param attFileBoId 档案BoId
     * @description: 检查班次
     * @return: java.lang.String
     */
    public static String isLegalShift(Date shiftDate, Long attFileBoId) {
        // Asks the evaluation service for the file's duty shifts on that single day. A missing
        // response and a day without a shift in effect both give the same no-schedule message;
        // null means a shift exists.
        String strDate = WTCInteDateUtil.formatDateBySysTzAndUserFmt(shiftDate);
        List<Long> attFileBoIds = new ArrayList<>(1);
        attFileBoIds.add(attFileBoId);
        DutyShiftResponse dutyShifts =
                EvaluationServiceHelper.getDutyShiftsByAttFileBoId(attFileBoIds, shiftDate, shiftDate);
        if (HRObjectUtils.isEmpty(dutyShifts)) {
            return strDate + ResManager.loadKDString("未设置排班", "CardMatchHelper_4", "wtc-wtpm-business");
        }
        Optional<Shift> currShift = dutyShifts.getCurrShiftHis(attFileBoId, shiftDate);
        if (!currShift.isPresent()) {
            return strDate + ResManager.loadKDString("未设置排班", "CardMatchHelper_4", "wtc-wtpm-business");
        }
        return null;
    }

    /**
     * @param isFirst   是否第一个打卡标记
     * @param oldTag    老打卡标记
     * @param newTag    新打卡标记
     * @param signTime  打卡时间
     * @description: 是否合法打卡标记
     * @return: java.lang.String
     */
    public static String isLegalTag(boolean isFirst, String oldTag, String newTag, Date signTime) {
        // Validates a manual change of a card's point tag. For the first card, a current-day tag
        // (auto or manual) may only become MANUAL_PREVIOUS, and a next-day tag only
        // MANUAL_CURRENT. For any other card, a current-day tag may only become MANUAL_NEXT, and a
        // previous-day tag only MANUAL_CURRENT. Any other old tag, or a permitted change, returns
        // null; a refused change returns the formatted sign time plus the message.
        String signDateTime = WTCInteDateUtil.formatBySysTzAndUserFmt(signTime);
        if (isFirst && PointTagEnum.AUTO_CURRENT.getCode().equals(oldTag) && !PointTagEnum.MANUAL_PREVIOUS.getCode()
                .equals(newTag)) {
            return signDateTime + ResManager.loadKDString("只可改为前一个班次下班卡。", "CardMatchHelper_6",
                    "wtc-wtpm-business", new Object[0]);
        }
        if (isFirst && PointTagEnum.MANUAL_CURRENT.getCode().equals(oldTag) && !PointTagEnum.MANUAL_PREVIOUS.getCode()
                .equals(newTag)) {
            return signDateTime + ResManager.loadKDString("只可改为前一个班次下班卡。", "CardMatchHelper_6",
                    "wtc-wtpm-business", new Object[0]);
        }
        if (isFirst && PointTagEnum.AUTO_NEXT.getCode().equals(oldTag) && !PointTagEnum.MANUAL_CURRENT.getCode()
                .equals(newTag)) {
            return signDateTime + ResManager.loadKDString("只可改为当天班次下班卡。", "CardMatchHelper_7",
                    "wtc-wtpm-business", new Object[0]);
        }
        if (isFirst && PointTagEnum.MANUAL_NEXT.getCode().equals(oldTag) && !PointTagEnum.MANUAL_CURRENT.getCode()
                .equals(newTag)) {
            return signDateTime + ResManager.loadKDString("只可改为当天班次下班卡。", "CardMatchHelper_7",
                    "wtc-wtpm-business", new Object[0]);
        }

        if (!isFirst && PointTagEnum.AUTO_CURRENT.getCode().equals(oldTag) && !PointTagEnum.MANUAL_NEXT.getCode()
            .equals(newTag)) {
            return signDateTime + ResManager.loadKDString("只可改为后一个班次上班卡。", "CardMatchHelper_8",
                "wtc-wtpm-business", new Object[0]);
        }
        if (!isFirst && PointTagEnum.MANUAL_CURRENT.getCode().equals(oldTag) && !PointTagEnum.MANUAL_NEXT.getCode()
                .equals(newTag)) {
            return signDateTime + ResManager.loadKDString("只可改为后一个班次上班卡。", "CardMatchHelper_8",
                    "wtc-wtpm-business", new Object[0]);
        }

        if (!isFirst && PointTagEnum.AUTO_PREVIOUS.getCode().equals(oldTag) && !PointTagEnum.MANUAL_CURRENT.getCode()
            .equals(newTag)) {
            return signDateTime + ResManager.loadKDString("只可改为当天班次上班卡。", "CardMatchHelper_9",
                "wtc-wtpm-business", new Object[0]);
        }
        if (!isFirst && PointTagEnum.MANUAL_PREVIOUS.getCode().equals(oldTag) && !PointTagEnum.MANUAL_CURRENT.getCode()
                .equals(newTag)) {
            return signDateTime + ResManager.loadKDString("只可改为当天班次上班卡。", "CardMatchHelper_9",
                    "wtc-wtpm-business", new Object[0]);
        }
        return null;
    }

    /**
     * @param startTimeUtc   范围开始时间
     * @param endTimeUtc     范围结束时间
     * @param legalSignCards 签卡
     * @description: 获取范围内的签卡记录
     * @return: java.util.List<kd.wtc.wtbs.common.model.sign.SignCard>
     */
    public static List<SignCard> getSignCardsInRange(LocalDateTime startTimeUtc, LocalDateTime endTimeUtc,
                                                     List<SignCard> legalSignCards) {
        // Keeps the cards whose UTC point lies in the inclusive range [startTimeUtc, endTimeUtc],
        // preserving input order. Both endpoints count, so a range with start equal to end keeps
        // cards at exactly that instant.
        return legalSignCards.stream()
            .filter(sign -> (startTimeUtc.isBefore(sign.getSignPointUtc()) && endTimeUtc.isAfter(sign.getSignPointUtc())) || (
                startTimeUtc.equals(sign.getSignPointUtc())) || endTimeUtc.equals(sign.getSignPointUtc()))
            .collect(Collectors.toList());
    }

    /**
     * @param employeeIds
     * @param startDateTime
     * @param endDateTime
     * @description: 根据员工、日期获取签卡
     * @return: java.util.List<kd.wtc.wtbs.common.model.sign.SignCard>
     */
    public static List<SignCard> getSignCardsByAttPersons(Set<Long> employeeIds,
                                                          LocalDateTime startDateTime,
                                                          LocalDateTime endDateTime) {
        // Loads sign cards of the given employees whose signpoint, the local time, lies
        // inclusively between the two bounds converted to Date in the system zone. Only rows whose
        // status is true are kept.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtpm_signcard");
        Date startDate = Date.from(startDateTime.atZone(ZoneId.systemDefault()).toInstant());
        Date endDate = Date.from(endDateTime.atZone(ZoneId.systemDefault()).toInstant());
        QFilter[] qFilters =
            new QFilter[] {new QFilter("signpoint", ">=", startDate), new QFilter("signpoint", "<=", endDate),
                new QFilter("employee", "in", employeeIds)};
        String selects =
            "id,signpoint,signpointutc, timezone.timedif, timezone.id,source.id, device.id, accesstag, pointtag, "
                + "employee.id,applyreason.id,status,presetbiz1,presetbiz2";
        DynamicObject[] dynamicObjects = hrBaseServiceHelper.query(selects, qFilters);
        List<DynamicObject> signCardList = Arrays.stream(dynamicObjects)
            .filter(dy -> dy.getBoolean("status"))
            .collect(Collectors.toList());
        List<SignCard> result = new ArrayList<>(signCardList.size());
        for (DynamicObject signCardDy : signCardList) {
            SignCard signCard = new SignCard();
            signCard.setId(signCardDy.getLong("id"));
            signCard.setEmployeeId(signCardDy.getLong("employee.id"));
            signCard.setTimeZoneId(signCardDy.getLong("timezone.id"));
            signCard.setTimeDiff(signCardDy.getInt("timezone.timedif"));
            LocalDateTime signPoint =
                signCardDy.getDate("signpoint").toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            signCard.setSignPoint(signPoint);
            // UTC is derived from the local point minus the card's own hour difference rather than
            // read from signpointutc. With difference 8, a 09:00 card becomes 01:00 UTC.
            signCard.setSignPointUtc(signPoint.minusHours(signCardDy.getInt("timezone.timedif")));
            signCard.setSource(signCardDy.getLong("source.id"));
            signCard.setDeviceId(signCardDy.getLong("device.id"));
            signCard.setAccessTag(signCardDy.getString("accesstag"));
            signCard.setPointTag(signCardDy.getString("pointtag"));
            signCard.setApplyReasonId(signCardDy.getLong("applyreason.id"));
            signCard.setPresetBiz1(signCardDy.getString("presetbiz1"));
            signCard.setPresetBiz2(signCardDy.getString("presetbiz2"));
            result.add(signCard);
        }
        return result;
    }

    /**
     * @param taskVo 任务明细信息
     * @param start 开始时间
     * @param end  结束时间
     * @param attFileId 档案id
     * @description: 提取所有日期
     * @return: java.util.List<java.time.LocalDate>
     */
    public static List<LocalDate> getLocalDates(MatchTaskVo taskVo, Date start, Date end, long attFileId) {
        // Lists every calendar day from start to end inclusive, both truncated to midnight. Days
        // are added while the cursor is before the end, then the cursor's final day is added.
        // Example: start D 15:00, end D+2 → D, D+1, D+2. When start and end fall on the same day,
        // or start is later, only the start day is returned.
        List<LocalDate> result = new ArrayList<>(16);
        Date startDate = WTCDateUtils.getZeroDate(start);
        Date endDate = WTCDateUtils.getZeroDate(end);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(endDate);
        while (calendar.before(calendarEnd)) {
            Date tempDate = calendar.getTime();
            LocalDate localDate = tempDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            result.add(localDate);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        Date lastDate = calendar.getTime();
        LocalDate lastMatchDate = lastDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        result.add(lastMatchDate);
        return result;
    }

    /**
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @description: 获取本次计算范围取卡配置
     * @return: java.util.Map<java.lang.Long, java.util.List<kd.bos.dataentity.entity.DynamicObject>>
     */
    public static Map<Long, List<DynamicObject>> getAllTakeRuleConfigs(Date startDate, Date endDate) {
        // Loads take-card configuration versions with status "C", iscurrentversion "0", the
        // history effect filter and AttFileQueryHelper's date filter over the range. The versions
        // are grouped by boid, so each business object maps to all its versions in range.
        HRBaseServiceHelper takeCardConfigHelper = new HRBaseServiceHelper("wtbd_takecardconfig");
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "0");
        QFilter dateQFilter = AttFileQueryHelper.getDateQFilter(startDate, endDate, true);
        QFilter qFilterValid = WTCCommonHisService.getEffectQFilter();
        DynamicObject[] data = takeCardConfigHelper.loadDynamicObjectArray(
                new QFilter[] {statusFilter, isCurrentVersionFilter, dateQFilter, qFilterValid});
        return Arrays.stream(data).collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
    }

    /**
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @description: 获取本次计算范围取卡规则
     * @return: java.util.Map<java.lang.Long, java.util.List<kd.bos.dataentity.entity.DynamicObject>>
     */
    public static Map<Long, List<DynamicObject>> getAllTakeRules(Date startDate, Date endDate) {
        // Same query and grouping as getAllTakeRuleConfigs, run on the take-card rule entity.
        HRBaseServiceHelper takeCardRuleHelper = new HRBaseServiceHelper("wtbd_takecardrule");
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "0");
        QFilter dateQFilter = AttFileQueryHelper.getDateQFilter(startDate, endDate, true);
        QFilter qFilterValid = WTCCommonHisService.getEffectQFilter();
        DynamicObject[] data = takeCardRuleHelper.loadDynamicObjectArray(
                new QFilter[] {statusFilter, isCurrentVersionFilter, dateQFilter, qFilterValid});
        return Arrays.stream(data).collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
    }

    /**
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @description:获取本次计算范围班次集合
     * @return: java.util.Map<java.lang.Long, java.util.List<kd.bos.dataentity.entity.DynamicObject>>
     */
    public static Map<Long, List<DynamicObject>> getAllShifts(Date startDate, Date endDate) {
        // Same query and grouping again, run on the shift entity, so every shift version valid in
        // the range is available by boid.
        HRBaseServiceHelper shiftHelper = new HRBaseServiceHelper("wtbd_shift");
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "0");
        QFilter dateQFilter = AttFileQueryHelper.getDateQFilter(startDate, endDate, true);
        QFilter qFilterValid = WTCCommonHisService.getEffectQFilter();
        DynamicObject[] data = shiftHelper.loadDynamicObjectArray(
                new QFilter[] {statusFilter, isCurrentVersionFilter, dateQFilter, qFilterValid});
        return Arrays.stream(data).collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
    }

    /**
     * @param taskVo     任务信息
     * @param startDate  开始日期
     * @param endDate    结束日期
     * @description:获取所有存在打卡标记点,存在修改过日志并且能找到对应的卡.过滤卡不存在时的日志
     * @return: java.util.Map<java.lang.Long, java.util.Map<java.time.LocalDate, java.util.Map<java.lang.String,
     * kd.wtc.wtbs.common.model.sign.PointTagLog>>>
     */
    public static Map<Long, Map<LocalDate, Map<String, PointTagLog>>> getAllManualPointTag(MatchTaskVo taskVo,
                                                                                           LocalDate startDate,
                                                                                           LocalDate endDate) {
        // Builds employee → vesting date → "start"/"end" → manual point-tag log for the logs dated
        // in the range. A log is kept only if the employee has cards in taskVo's sign-card map and
        // one of them has the same UTC point and the same source, so the task's sign cards must be
        // loaded before this call. Logs without a UTC point are dropped too.
        Set<Long> employeeIds = taskVo.getEmployeeIds();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtpm_pointtaglog");
        QFilter startQFilter = new QFilter("vestingdate", ">=", WTCDateUtils.toDate(startDate));
        QFilter endQFilter = new QFilter("vestingdate", "<=", WTCDateUtils.toDate(endDate));
        QFilter employeeQFilter = new QFilter("employee", "in", employeeIds);
        DynamicObject[] logDys = serviceHelper.loadDynamicObjectArray(
            new QFilter[] {startQFilter, endQFilter, employeeQFilter});
        if ((null == logDys) || (logDys.length == 0)) {
            // An empty result is a fresh mutable map, never null.
            return new HashMap<>(2);
        } else {
            List<PointTagLog> tagLogVoList = new ArrayList<>(logDys.length);
            for (DynamicObject logDy : logDys) {
                long employeeId = logDy.getLong("employee.id");
                List<SignCard> cards = taskVo.getSignCardMap().get(employeeId);
                // 签卡不存在时不处理
                if (HRCollUtil.isEmpty(cards)) {
                    continue;
                }
                LocalDateTime multiPointUtc = WTCDateUtils.toLocalDateTime(logDy.getDate("multipointutc"));
                if (null != multiPointUtc) {
                    long sourceId = logDy.getLong("source.id");
                    boolean cardNotExists = true;
                    for (SignCard signCard : cards) {
                        if (signCard.getSignPointUtc().isEqual(multiPointUtc)
                                && (sourceId == signCard.getSource())) {
                            cardNotExists = false;
                            break;
                        }
                    }
                    if (cardNotExists) {
                        continue;
                    }
                    PointTagLog tagLogVo = new PointTagLog();
                    LocalDate vestingDate =
                            logDy.getDate("vestingdate").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    tagLogVo.setVestingDate(vestingDate);
                    LocalDateTime multiPoint =
                            logDy.getDate("multipoint").toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
                    tagLogVo.setMultiPoint(multiPoint);
                    tagLogVo.setMultiPointUtc(multiPointUtc);
                    tagLogVo.setTimeZoneId(logDy.getLong("timezone.id"));
                    tagLogVo.setWorkTag(logDy.getString("worktag"));
                    tagLogVo.setEmployeeId(employeeId);
                    tagLogVo.setSource(sourceId);
                    tagLogVo.setDeviceId(logDy.getLong("device.id"));
                    tagLogVo.setAccessTag(logDy.getString("accesstag"));
                    tagLogVo.setPointTag(logDy.getString("pointtag"));
                    tagLogVo.setApplyReasonId(WTCDynamicObjectUtils.getBaseDataId(logDy, "applyreason"));
                    tagLogVoList.add(tagLogVo);
                }
            }
            // Grouping is done only after all logs are filtered, so an employee whose logs all
            // failed the card check gets no entry at all.
            Map<Long, List<PointTagLog>> listMap = tagLogVoList.stream().collect(Collectors.groupingBy(PointTagLog::getEmployeeId));
            // 封装(员工ID, (业务日期，(上下班标记，手工标记)))
            Map<Long, Map<LocalDate, Map<String, PointTagLog>>> result = new HashMap<>(listMap.size());
            for (Map.Entry<Long, List<PointTagLog>> entry : listMap.entrySet()) {
                Long employeeId = entry.getKey();
                List<PointTagLog> tagLogVos = entry.getValue();
                Map<LocalDate, Map<String, PointTagLog>> localDateMap = new HashMap<>(tagLogVos.size());
                for (PointTagLog tagLogVo : tagLogVos) {
                    // HRStringUtils.endsWithIgnoreCase("0", workTag) decides the slot: true goes
                    // to "start", false to "end". Two logs for the same employee, date and slot
                    // overwrite each other, and the one processed later wins.
                    boolean isWorkStartTag = HRStringUtils.endsWithIgnoreCase("0", tagLogVo.getWorkTag());
                    Map<String, PointTagLog> dateMap = localDateMap.get(tagLogVo.getVestingDate());
                    if (CollectionUtils.isEmpty(dateMap)) {
                        dateMap = new HashMap<>(2);
                    }
                    dateMap.put(isWorkStartTag ? "start" : "end", tagLogVo);
                    localDateMap.put(tagLogVo.getVestingDate(), dateMap);
                }
                result.put(employeeId, localDateMap);
            }
            return result;
        }
    }


    /**
     * @param employeeIds 员工ID
     * @param startDate   开始日期
     * @param endDate     结束日期
     * @description:获取所有签卡
     * @return: java.util.List<kd.wtc.wtbs.common.model.sign.SignCard>
     */
    public static List<SignCard> getAllSignCardsByEmployees(Set<Long> employeeIds, LocalDate startDate,
                                                            LocalDate endDate) {
        // Widens the range by two days each way, from start midnight minus 2 days to end midnight
        // plus 2 days, so cards near the range edges that belong to the days just outside it are
        // loaded too. Example: range D..D+6 loads from D−2 00:00 to D+8 00:00. An empty result is
        // a new list.
        LocalDateTime startDateTime = startDate.atStartOfDay().minusDays(2);
        LocalDateTime endDateTime = endDate.atStartOfDay().plusDays(2);
        List<SignCard> signCards = getSignCardsByAttPersons(employeeIds, startDateTime, endDateTime);
        if (CollectionUtils.isEmpty(signCards)) {
            return new ArrayList<>(1);
        } else {
            return signCards;
        }
    }

    /**
     * @param isWork       是否上班卡
     * @param localDate    考勤日期
     * @param employeeIds  员工ID
     * @param taskVo       任务信息
     * @description: 根据考勤日期获取第一次卡和最后一次卡
     * @return: void
     */
    public static void getWorkEffectivePoints(boolean isWork, LocalDate localDate, Set<Long> employeeIds,
                                              MatchTaskVo taskVo) {
        // Loads saved once and multi cards for one pair of adjacent days and records each
        // employee's first and last UTC card per shift date in taskVo's work-start and work-end
        // maps. With isWork false the pair is the date and the day after; with isWork true, the
        // day before and the date. Multi-card records are also cached in taskVo's multi map, which
        // batchUpdateMultiCards later edits and saves.
        HRBaseServiceHelper multiServiceHelper = new HRBaseServiceHelper("wtpm_multicard");
        HRBaseServiceHelper onceServiceHelper = new HRBaseServiceHelper("wtpm_oncecard");
        Date date = WTCDateUtils.toDate(localDate);
        QFilter dateQFilter;
        if (!isWork) {
            Date nextDate = WTCDateUtils.toDate(localDate.plusDays(1));
            dateQFilter = new QFilter("shiftdate", ">=", date).and(new QFilter("shiftdate", "<=", nextDate));
        } else {
            Date preDate = WTCDateUtils.toDate(localDate.minusDays(1));
            dateQFilter = new QFilter("shiftdate", ">=", preDate).and(new QFilter("shiftdate", "<=", date));
        }
        QFilter employeeQFilter = new QFilter("employee", "in", employeeIds);
        // Once cards without a point are excluded in the query, so only real signs set first and
        // last cards.
        QFilter onceFilter = new QFilter("oncepointutc", "is not null", null);
        DynamicObject[] onceData = onceServiceHelper.query("employee.id,oncepointutc,shiftdate",
            new QFilter[] {dateQFilter, employeeQFilter, onceFilter});
        // 一次卡始终设定员工首末卡
        if ((null != onceData) && (onceData.length > 0)) {
            // A once card's single point is stored as both the start and the end for its shift
            // date.
            for (DynamicObject onceDy : onceData) {
                Long employeeId = onceDy.getLong("employee.id");
                Date onceDate = onceDy.getDate("oncepointutc");
                Date shiftDate = onceDy.getDate("shiftdate");
                LocalDate onceShiftDate = WTCDateUtils.toLocalDate(shiftDate);
                if (null != onceDate) {
                    LocalDateTime localDateTime = onceDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
                    Map<LocalDate, LocalDateTime> workEndOnceMap = taskVo.getWorkEndMap().get(employeeId);
                    if (null == workEndOnceMap) {
                        workEndOnceMap = new HashMap<>(16);
                    }
                    workEndOnceMap.put(onceShiftDate, localDateTime);
                    taskVo.getWorkEndMap().put(employeeId, workEndOnceMap);

                    Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap().get(employeeId);
                    if (null == workStartMap) {
                        workStartMap = new HashMap<>(16);
                    }
                    workStartMap.put(onceShiftDate, localDateTime);
                    taskVo.getWorkStartMap().put(employeeId, workStartMap);
                }
            }
        }
        String properties =
                "id,employee.id,entryentity.multipointutc,shiftdate,entryentity.pointtag,entryentity.effectivepoint,"
                        + "entryentity.timezone,entryentity.source,entryentity.device,entryentity.accesstag";
        DynamicObject[] multiData = multiServiceHelper.query(properties, new QFilter[] {dateQFilter, employeeQFilter});
        if ((null == multiData) || (multiData.length <= 0)) {
            return;
        }
        // Multi cards run after once cards, so where both exist for the same employee and date the
        // multi card's points overwrite the once point.
        for (DynamicObject multiDy : multiData) {
            Long employeeId = multiDy.getLong("employee.id");
            Date shiftDate = multiDy.getDate("shiftdate");
            LocalDate multiShiftDate = WTCDateUtils.toLocalDate(shiftDate);
            Map<LocalDate, DynamicObject> multiCardDyMap = taskVo.getMultiMap().get(employeeId);
            if (HRMapUtils.isEmpty(multiCardDyMap)) {
                multiCardDyMap = new HashMap<>(2);
            }
            // The record is cached even when none of its rows has a point, so the neighbouring-day
            // patch can still fill it.
            multiCardDyMap.put(WTCDateUtils.toLocalDate(shiftDate), multiDy);
            taskVo.getMultiMap().put(employeeId, multiCardDyMap);
            DynamicObjectCollection entryEntity = multiDy.getDynamicObjectCollection("entryentity");
            // Only rows with a non-empty multipointutc count; the first such row gives the start
            // and the last gives the end, following the saved row order.
            List<DynamicObject> points =
                entryEntity.stream().filter(item -> !HRObjectUtils.isEmpty(item.get("multipointutc"))).collect(Collectors.toList());
            if (HRCollUtil.isEmpty(points)) {
                continue;
            }
            Map<LocalDate, LocalDateTime> workEndMultiMap = taskVo.getWorkEndMap().get(employeeId);
            if (null == workEndMultiMap) {
                workEndMultiMap = new HashMap<>(16);
            }
            workEndMultiMap.put(multiShiftDate,
                WTCDateUtils.toLocalDateTime(points.get(points.size() - 1).getDate("multipointutc")));
            taskVo.getWorkEndMap().put(employeeId, workEndMultiMap);

            Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap().get(employeeId);
            if (null == workStartMap) {
                workStartMap = new HashMap<>(16);
            }
            workStartMap.put(WTCDateUtils.toLocalDate(shiftDate),
                WTCDateUtils.toLocalDateTime(points.get(0).getDate("multipointutc")));
            taskVo.getWorkStartMap().put(employeeId, workStartMap);
        }
    }

    /**
     * @param taskVo 任务信息
     * @description: 所有的卡信息
     * @return: void
     */
    public static void batchSaveEffectiveCards(MatchTaskVo taskVo) {
        // Saves everything in a fixed order: multi cards, check cards, once cards, lack cards,
        // then the neighbouring-day multi-card patches. Once cards are skipped when the task runs
        // with manual point tags, so saved once cards stay as they are. Each save step except the
        // patch first deletes the existing records in the task range, and the patch step needs the
        // multi map loaded by getWorkEffectivePoints.
        batchSaveMultiCards(taskVo);
        // 核对卡保存
        batchSaveCheckCards(taskVo);
        if (!taskVo.isManualPointTag()) {
            batchSaveOnceCards(taskVo);
        }
        batchSaveLackCards(taskVo);
        // 回写前后一天多次卡的休息时段卡
        batchUpdateMultiCards(taskVo);
    }

    /**
     * @param taskVo 任务信息
     * @description: 保存缺卡结果
     * @return: void
     */
    private static void batchSaveLackCards(MatchTaskVo taskVo) {
        // 缺卡保存
        HRBaseServiceHelper lackCardHelper = new HRBaseServiceHelper("wtpm_lackcard");
        // Regenerates the lack-card records. Each multi-card entry without an effective point, and
        // each once card without a once point, yields one record carrying the must-sign point
        // where known. The delete runs first, so a task with no gaps still clears old lack
        // records.
        removeCurrentEffectiveCards(lackCardHelper, taskVo);
        Set<MultiCard> multiCards = taskVo.getMultiCardSet();
        DynamicObjectCollection collection = new DynamicObjectCollection();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("wtpm_lackcard");
        for (MultiCard multiCard : multiCards) {
            // Multi cards are skipped only when they are both off-shift and not-plan, so a planned
            // off shift still produces lack records for its empty entries. Once cards below are
            // skipped when either flag is set.
            if (multiCard.isOffShift() && multiCard.isNotPlan()) {
                continue;
            }
            Map<Long, Map<LocalDate, MultiCardExt>> multiCardExtMap = (Map<Long, Map<LocalDate, MultiCardExt>>) taskVo.getExtMap().get("multiCardExtMap");
            // When an extension entry list exists for the file and date it replaces the computed
            // entries, and the continue below skips the default loop so no gap is reported twice.
            if (!HRMapUtils.isEmpty(multiCardExtMap) && (null != multiCardExtMap.get(multiCard.getAttFileBoId()))
                    && null != multiCardExtMap.get(multiCard.getAttFileBoId()).get(multiCard.getShiftDate())) {
                List<MultiCardEntryExt> multiCardEntryExtList =
                        multiCardExtMap.get(multiCard.getAttFileBoId()).get(multiCard.getShiftDate()).getEntryList();
                for (MultiCardEntryExt entry : multiCardEntryExtList) {
                    if (null != entry.getEffectivePoint()) {
                        continue;
                    }
                    DynamicObject lackResult = new DynamicObject(mainEntityType);
                    lackResult.set("employee", multiCard.getEmployeeId());
                    lackResult.set("org", multiCard.getOrgId());
                    // Each record is tagged with the multi-card mode, which tells it apart from
                    // the once-card records built below with the once-card mode.
                    lackResult.set("attmode", AttModeEnum.MANY_CARD.getCode());
                    lackResult.set("attcard", multiCard.getAttCard());
                    lackResult.set("shiftdate", WTCDateUtils.toDate(multiCard.getShiftDate()));
                    lackResult.set("shift", multiCard.getShiftId());
                    lackResult.set("week", multiCard.getWeek());
                    lackResult.set("datetype", multiCard.getDateTypeId());
                    lackResult.set("attfile", multiCard.getAttFileId());
                    lackResult.set("attfilebo", multiCard.getAttFileBoId());
                    lackResult.set("lackpoint",
                            null != entry.getMustPoint() ? WTCDateUtils.toDate(entry.getMustPoint()) : null);
                    lackResult.set("lackpointutc",
                            null != entry.getMustPointUtc() ? WTCDateUtils.toDate(entry.getMustPointUtc()) : null);
                    lackResult.set("timezone", multiCard.getAttFileTimeZoneId());
                    lackResult.set("pointdesc", entry.getPointDescId());
                    collection.add(lackResult);
                }
                continue;
            }
            for (MultiCardEntry entry : multiCard.getEntryList()) {
                // 有有效卡的分录跳过
                if (null != entry.getEffectivePoint()) {
                    continue;
                }
                DynamicObject lackResult = new DynamicObject(mainEntityType);
                lackResult.set("employee", multiCard.getEmployeeId());
                lackResult.set("org", multiCard.getOrgId());
                lackResult.set("attmode", AttModeEnum.MANY_CARD.getCode());
                lackResult.set("attcard", multiCard.getAttCard());
                lackResult.set("shiftdate", WTCDateUtils.toDate(multiCard.getShiftDate()));
                lackResult.set("shift", multiCard.getShiftId());
                lackResult.set("week", multiCard.getWeek());
                lackResult.set("datetype", multiCard.getDateTypeId());
                lackResult.set("attfile", multiCard.getAttFileId());
                lackResult.set("attfilebo", multiCard.getAttFileBoId());
                lackResult.set("lackpoint",
                        null != entry.getMustPoint() ? WTCDateUtils.toDate(entry.getMustPoint()) : null);
                lackResult.set("lackpointutc",
                        null != entry.getMustPointUtc() ? WTCDateUtils.toDate(entry.getMustPointUtc()) : null);
                lackResult.set("timezone", multiCard.getAttFileTimeZoneId());
                lackResult.set("pointdesc", entry.getPointDescId());
                collection.add(lackResult);
            }
        }
        Set<OnceCard> onceCards = taskVo.getOnceCardSet();
        for (OnceCard onceCard : onceCards) {
            // 休息或非计划跳过
            if (onceCard.isOffShift() || onceCard.isNotPlan()) {
                continue;
            }
            // A once card without a point gets a lack record without lackpoint or pointdesc, since
            // a once card has no single must-sign point.
            if (null == onceCard.getOncePoint()) {
                DynamicObject lackResult = new DynamicObject(mainEntityType);
                lackResult.set("employee", onceCard.getEmployeeId());
                lackResult.set("org", onceCard.getOrgId());
                lackResult.set("attmode", AttModeEnum.ONES_CARD.getCode());
                lackResult.set("attcard", onceCard.getAttCard());
                lackResult.set("shiftdate",
                    Date.from(onceCard.getShiftDate().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
                lackResult.set("shift", onceCard.getShiftId());
                lackResult.set("week", onceCard.getWeek());
                lackResult.set("datetype", onceCard.getDateTypeId());
                lackResult.set("attfile", onceCard.getAttFileId());
                lackResult.set("attfilebo", onceCard.getAttFileBoId());
                lackResult.set("timezone", onceCard.getAttFileTimeZoneId());
                collection.add(lackResult);
            }
        }
        lackCardHelper.save(collection);
    }

    /**
     * @param taskVo 任务信息
     * @description: 保存核对卡
     * @return: void
     */
    private static void batchSaveCheckCards(MatchTaskVo taskVo) {
        // Replaces the check-card records in the task range with the task's check-card set: one
        // header per card and one entry row per check point, in list order. An empty or null set
        // only deletes.
        Set<CheckCard> checkCards = taskVo.getCheckCardSet();
        HRBaseServiceHelper checkCardHelper = new HRBaseServiceHelper("wtpm_checkcard");
        removeCurrentEffectiveCards(checkCardHelper, taskVo);
        if ((null != checkCards) && (checkCards.size() > 0)) {
            DynamicObjectCollection collection = new DynamicObjectCollection();
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("wtpm_checkcard");
            for (CheckCard checkCard : checkCards) {
                DynamicObject checkResult = new DynamicObject(mainEntityType);
                checkResult.set("employee", checkCard.getEmployeeId());
                checkResult.set("org", checkCard.getOrgId());
                checkResult.set("attcard", checkCard.getAttCard());
                checkResult.set("shiftdate",
                    Date.from(checkCard.getShiftDate().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
                checkResult.set("shift", checkCard.getShiftId());
                checkResult.set("attfile", checkCard.getAttFileId());
                checkResult.set("attfilebo", checkCard.getAttFileBoId());
                checkResult.set("week", checkCard.getWeek());
                checkResult.set("datetype", checkCard.getDateTypeId());
                DynamicObjectCollection checkEntryCollection = new DynamicObjectCollection();
                DynamicObjectType checkEntity =
                    checkResult.getDynamicObjectCollection("entryentity").getDynamicObjectType();
                int seq = 0;
                for (CheckCardEntry check : checkCard.getEntryList()) {
                    DynamicObject row = new DynamicObject(checkEntity);
                    row.set("seq", seq++);
                    row.set("checkpointutc", null != check.getCheckPointUtc()
                        ? Date.from(check.getCheckPointUtc().atZone(ZoneId.systemDefault()).toInstant()) : null);
                    row.set("checkpoint", null != check.getCheckPoint()
                        ? Date.from(check.getCheckPoint().atZone(ZoneId.systemDefault()).toInstant()) : null);
                    row.set("timezone", check.getTimeZoneId());
                    row.set("source", check.getSource());
                    row.set("device", check.getDeviceId());
                    row.set("pointdesc", check.getPointDesc());
                    row.set("accesstag", check.getAccessTag());
                    row.set("pointtag", check.getPointTag());
                    // Every entry row repeats the header's shift date and employee.
                    row.set("matchdate",
                        Date.from(checkCard.getShiftDate().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
                    row.set("employeeid", checkCard.getEmployeeId());
                    row.set("presetbiz1", check.getPresetBiz1());
                    row.set("presetbiz2", check.getPresetBiz2());
                    checkEntryCollection.add(row);
                }
                checkResult.set("entryentity", checkEntryCollection);
                collection.add(checkResult);
            }
            checkCardHelper.save(collection);
        }
    }

    /**
     * @param taskVo 任务信息
     * @description: 保存一次卡
     * @return: void
     */
    private static void batchSaveOnceCards(MatchTaskVo taskVo) {
        // Replaces the once-card records in the task range with the task's once-card set. Cards
        // without a sign are saved with null points, and batchSaveLackCards then reports them as
        // lack records.
        HRBaseServiceHelper onceCardHelper = new HRBaseServiceHelper("wtpm_oncecard");
        // 清除任务档案日期在本次计算任务的日期范围内所有原有数据
        removeCurrentEffectiveCards(onceCardHelper, taskVo);
        Set<OnceCard> onceCards = taskVo.getOnceCardSet();
        if ((null != onceCards) && (onceCards.size() > 0)) {
            DynamicObjectCollection collection = new DynamicObjectCollection();
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("wtpm_oncecard");
            for (OnceCard onceCard : onceCards) {
                DynamicObject onceResult = new DynamicObject(mainEntityType);
                onceResult.set("employee", onceCard.getEmployeeId());
                onceResult.set("org", onceCard.getOrgId());
                onceResult.set("attcard", onceCard.getAttCard());
                onceResult.set("shiftdate",
                    Date.from(onceCard.getShiftDate().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
                onceResult.set("shift", onceCard.getShiftId());
                onceResult.set("attfile", onceCard.getAttFileId());
                onceResult.set("attfilebo", onceCard.getAttFileBoId());
                onceResult.set("week", onceCard.getWeek());
                onceResult.set("datetype", onceCard.getDateTypeId());
                onceResult.set("oncerange", onceCard.getOnceRange());
                onceResult.set("timezone", onceCard.getTimeZoneId());
                onceResult.set("source", onceCard.getSourceId());
                onceResult.set("device", onceCard.getDeviceId());
                onceResult.set("oncepointutc", null != onceCard.getOncePointUtc()
                    ? Date.from(onceCard.getOncePointUtc().atZone(ZoneId.systemDefault()).toInstant()) : null);
                onceResult.set("oncepoint", null != onceCard.getOncePoint()
                    ? Date.from(onceCard.getOncePoint().atZone(ZoneId.systemDefault()).toInstant()) : null);
                onceResult.set("accesstag", onceCard.getAccessTag());
                onceResult.set("pointtag", onceCard.getPointTag());
                onceResult.set("applyreason", onceCard.getApplyReasonId());
                onceResult.set("presetbiz1", onceCard.getPresetBiz1());
                onceResult.set("presetbiz2", onceCard.getPresetBiz2());
                collection.add(onceResult);
            }
            onceCardHelper.save(collection);
        }
    }

    /**
     * @param taskVo 任务信息
     * @description: 获取任务日期范围内已生效的休假单
     * @return: void
     */
    public static void getAllVaApplyBills(MatchTaskVo taskVo) {
        // Fetches the validated leave bills of all task files over the task range through a wtabm
        // service call. VaBillService then lays each file's bills onto its shifts, and the timed
        // result is stored in taskVo's leave map by file BO id.
        AttFilesVaBillReq vaParam = new AttFilesVaBillReq();
        vaParam.setAttFileBoIds(new ArrayList<>(taskVo.getAttFileBoIds()));
        vaParam.setStartDate(taskVo.getStartDate());
        vaParam.setEndDate(taskVo.getEndDate());
        vaParam.setBillStateEnum(AttFilesVaBillReq.BILL_STATE.VALIDATED);
        @SuppressWarnings("unchecked")
        Map<Long, List<VaBillVo>> vaBillMap =
            (Map<Long, List<VaBillVo>>)WTCServiceHelper.invokeWtcWtabmBizService("IVaApplyBillService",
                "getVaBillInfoByAttFileBoids", new Object[] {vaParam});
        // An empty service result leaves the leave map as it was, so nothing is cleared from an
        // earlier call.
        if (HRMapUtils.isEmpty(vaBillMap)) {
            return;
        }
        VaBillService vaBillService = VaBillService.getInstance();
        for (Map.Entry<Long, List<VaBillVo>> entry : vaBillMap.entrySet()) {
            VaBillParseParam param = new VaBillParseParam();
            param.setAttFileBoid(entry.getKey());
            param.setStartDate(taskVo.getStartDate());
            param.setEndDate(taskVo.getEndDate());
            // Parsing uses the task's duty shifts, so those must already be loaded on taskVo.
            param.setDutyShiftResponse(taskVo.getDutyShift());
            param.setVaBillVos(entry.getValue());
            List<VaBillWithTimeVo> withTimeVos = vaBillService.parseVaBillByShifts(param);
            taskVo.getVaBillMap().put(entry.getKey(), withTimeVos);
        }
    }

    /**
     * @param taskVo 任务信息
     * @description: 获取任务日期范围内已生效的出差单
     * @return: void
     */
    public static void getAllTpApplyBills(MatchTaskVo taskVo) {
        // Same flow as getAllVaApplyBills for validated trip bills, fetched from the wtam service
        // and parsed by TripBillService into taskVo's trip map, again using the task's duty
        // shifts.
        AttFilesTpBillReq tpParam = new AttFilesTpBillReq();
        tpParam.setAttFileBoIds(new ArrayList<>(taskVo.getAttFileBoIds()));
        tpParam.setStartDate(taskVo.getStartDate());
        tpParam.setEndDate(taskVo.getEndDate());
        tpParam.setBillStateEnum(AttFilesTpBillReq.BILL_STATE.VALIDATED);
        @SuppressWarnings("unchecked")
        Map<Long, List<TpBillVo>> tpBillMap =
            (Map<Long, List<TpBillVo>>)WTCServiceHelper.invokeWtcWtamBizService("ITpBillService",
                "getTpBillInfoByAttFileBoids", new Object[] {tpParam});
        if (HRMapUtils.isEmpty(tpBillMap)) {
            return;
        }
        TripBillService tpBillService = TripBillService.getInstance();
        for (Map.Entry<Long, List<TpBillVo>> entry : tpBillMap.entrySet()) {
            TpBillParseParam param = new TpBillParseParam();
            param.setAttFileBoId(entry.getKey());
            param.setStartDate(taskVo.getStartDate());
            param.setEndDate(taskVo.getEndDate());
            param.setDutyShiftResponse(taskVo.getDutyShift());
            param.setTpBillVos(entry.getValue());
            List<TpBillWithTimeVo> withTimeVos = tpBillService.parseTpBillByShifts(param);
            taskVo.getTpBillMap().put(entry.getKey(), withTimeVos);
        }
    }

    /**
     * @param signCards 签卡
     * @description: 保存签卡信息
     * @return: void
     */
    public static void batchSaveSignCards(List<SignCard> signCards) {
        // Inserts new sign-card records, all with status "1", storing the local and UTC points
        // converted in the system zone. Unlike the matched-card saves it deletes nothing first, so
        // each call adds records. A null or empty list writes nothing.
        HRBaseServiceHelper signCardHelper = new HRBaseServiceHelper("wtpm_signcard");
        if ((null != signCards) && (signCards.size() > 0)) {
            DynamicObjectCollection collection = new DynamicObjectCollection();
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("wtpm_signcard");
            for (SignCard signCard : signCards) {
                DynamicObject data = new DynamicObject(mainEntityType);
                data.set("employee", signCard.getEmployeeId());
                data.set("attfilebo", signCard.getAttFileBoId());
                data.set("attfile", signCard.getAttFileId());
                data.set("org", signCard.getOrgId());
                data.set("attcard", signCard.getAttCard());
                data.set("signpoint", Date.from(signCard.getSignPoint().atZone(ZoneId.systemDefault()).toInstant()));
                data.set("source", signCard.getSource());
                data.set("status", "1");
                data.set("accesstag", signCard.getAccessTag());
                data.set("timezone", signCard.getTimeZoneId());
                data.set("signpointutc",
                    Date.from(signCard.getSignPointUtc().atZone(ZoneId.systemDefault()).toInstant()));
                collection.add(data);
            }
            signCardHelper.save(collection);
        }
    }

    /**
     * 取重跑档案集合
     *
     * @param taskId 任务ID
     * @param attFileBoIds 档案BoID集合
     * @return 重跑档案集合
     */
    public static Set<Long> getReRunFileBoIds(Object taskId, Set<Long> attFileBoIds) {
        // 查询取卡匹配明细
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtpm_matchtaskdetail");
        // Without explicit file BO ids, all files in the task's match details are taken. The set
        // then passes through the permission-checked attendance-file F7 query, with usable status
        // "0" or "-1" and one page of up to 1000000 rows, and only the files that query returns
        // are kept. An empty input set therefore means the whole task, not nothing.
        Set<Long> fileBoIdSet = attFileBoIds;
        if (CollectionUtils.isEmpty(attFileBoIds)) {
            // 取全部档案集合
            DynamicObject[] taskDetailDys = helper.queryOriginalArray("attFileBoId",
                new QFilter[] {new QFilter("taskid", "=", taskId)});
            fileBoIdSet = Arrays.stream(taskDetailDys)
                    .map(taskDetailDy -> taskDetailDy.getLong("attFileBoId"))
                    .collect(Collectors.toSet());
        }
        // 档案权限过滤
        AttFileF7QueryParam queryParam = new AttFileF7QueryParam();
        queryParam.setSetBoIds(fileBoIdSet);
        queryParam.setProperties("boid");
        queryParam.setPermField("attfile");
        queryParam.setFormId("wtpm_matchtaskdetail");
        queryParam.setAppId("wtpm");
        queryParam.setUsableStatus(Sets.newHashSet("0", "-1"));
        Page<DynamicObject> attFileDys = AttFileQueryServiceImpl.getInstance()
                .queryAttFileF7WithPerm(queryParam, 0, 1000000);
        // 有权限的档案集合
        return attFileDys.getListRecords().stream()
                .map(fileDy -> fileDy.getLong("boid"))
                .collect(Collectors.toSet());
    }

    /**
     * @param orgId 组织ID
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param version 版本号
     * @param desc 描述
     * @param attFileBoIds 档案BoID集合
     * @param otherParams 其他参数(可以为空)
     * @description: 获取定时任务自定义参数
     * @return: java.util.Map<java.lang.String, java.lang.Object>
     */
    public static Map<String, Object> getTaskCustomParams(long orgId, Date startDate, Date endDate, String version,
                                                          String desc, Set<Long> attFileBoIds,
                                                          Map<String, Object> otherParams) {
        // Builds the parameter map for a scheduled match task. A fresh version number is always
        // drawn from the coding rule of wtpm_matchresult; the passed version only relabels the
        // description as the rerun text followed by that old version.
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("org", orgId);
        customParams.put("startdate", startDate);
        customParams.put("enddate", endDate);
        String newVersion = CodeRuleServiceHelper.getNumber("wtpm_matchresult",
            BusinessDataServiceHelper.newDynamicObject("wtpm_matchresult"), null);
        String newDesc = desc;
        if (!HRStringUtils.isEmpty(version)) {
            newDesc = CardMatchKDString.reRun() + version;
        }
        customParams.put("version", newVersion);
        customParams.put("desc", newDesc);
        customParams.put("attFileBoIds", attFileBoIds);
        // otherParams are copied last, so they overwrite any key already set here, including
        // version and desc.
        if (!HRMapUtils.isEmpty(otherParams)) {
            customParams.putAll(otherParams);
        }
        return customParams;
    }

    /**
     * @param matchVo 任务明细信息
     * @param taskVo 任务信息
     * @description: 保留冻结期间
     * @return: void
     */
    public static void retainFrozenDate(MatchVo matchVo, MatchTaskVo taskVo) {
        // Records once per file the overlap of the file's frozen period and the task range, as
        // "startMillis_endMillis"; a later call for the same file keeps the first range. Example:
        // frozen 1000–8000 and task 3000–9000 → "3000_8000". removeCurrentEffectiveCards then
        // keeps the file's records in that span.
        String dateRangeStr = taskVo.getRetainMap().get(matchVo.getAttFileBoId());
        if (HRStringUtils.isNotEmpty(dateRangeStr)) {
            return;
        }
        long start = Math.max(matchVo.getFrozenStartDate().getTime(), taskVo.getStartDate().getTime());
        long end = Math.min(matchVo.getFrozenEndDate().getTime(), taskVo.getEndDate().getTime());
        StringBuilder sb = new StringBuilder();
        dateRangeStr = sb.append(start).append("_").append(end).toString();
        taskVo.getRetainMap().put(matchVo.getAttFileBoId(), dateRangeStr);
    }

    /**
     * @param failDateRange 档案失败的时间
     * @param matchVo 任务明细信息
     * @param taskVo 任务信息
     * @description: 保留封档控制时间范围
     * @return: void
     */
    public static void retainArchiveControlDate(DateRange failDateRange, MatchVo matchVo, MatchTaskVo taskVo) {
        // Same as retainFrozenDate, but for the date range that failed archive-control validation,
        // stored in its own map. A null range or a missing bound stores nothing.
        String dateRangeStr = taskVo.getRetainForArchiveControlMap().get(matchVo.getAttFileBoId());
        if (HRStringUtils.isNotEmpty(dateRangeStr)) {
            return;
        }
        if (failDateRange == null || failDateRange.getStartDate() == null || failDateRange.getEndDate() == null) {
            return;
        }
        long start = Math.max(failDateRange.getStartDate().getTime(), taskVo.getStartDate().getTime());
        long end = Math.min(failDateRange.getEndDate().getTime(), taskVo.getEndDate().getTime());
        StringBuilder sb = new StringBuilder();
        dateRangeStr = sb.append(start).append("_").append(end).toString();
        taskVo.getRetainForArchiveControlMap().put(matchVo.getAttFileBoId(), dateRangeStr);
    }

    /**
     * @param matchVo 档案明细
     * @description: 获取第二天最早打卡
     * @return: java.time.LocalDateTime
     */
    public static LocalDateTime getNextShiftMustFirst(MatchVo matchVo) {
        // 第二天为休息且非计划时不处理
        if ((null == matchVo.getNextShift()) || (matchVo.getNextShift().getOffNonPlan()
            && matchVo.getNextShift().isOff())) {
            // Without a next shift, or when the next shift is both off and not planned, there is
            // no first must-sign on the next day, so the result is null.
            return null;
        }
        if ((null == matchVo.getNextShift().getShiftDetailList()) || (null == matchVo.getNextTakeCardRule())
            || (null == matchVo.getNextTakeCardRule().getTimeSeqList())) {
            return null;
        }
        // The next day's must-sign points are built from its shift and take-card rule for
        // localDate + 1, and only the first point is inspected. An empty list, caused for example
        // by a shape mismatch, gives null.
        List<MustSignInfoVo> nextMustSignList = getShiftMustSignList(matchVo.getNextShift().getShiftDetailList(),
            matchVo.getNextTakeCardRule().getTimeSeqList(), matchVo.getLocalDate().plusDays(1));
        if (HRCollUtil.isEmpty(nextMustSignList)) {
            return null;
        }
        MustSignInfoVo nextInfo = nextMustSignList.get(0);
        // 只有最早需要处理
        if (!TaskCardModeEnum.EARLIEST.getCode().equals(nextInfo.getsTakeCardRule())) {
            return null;
        }
        // Only a first point whose start rule is the EARLIEST mode reaches this line. Its time is
        // returned in UTC using the next day's hour difference. Example: next start 08:00 with
        // next difference 8 → 00:00 UTC on the next day.
        return nextInfo.getAbsoluteSign().minusHours(matchVo.getNextTimeDiff());
    }

    /**
     * @param taskVo 任务信息
     * @description: 封档校验并设置返回结果到任务信息中
     * @return: void
     */
    public static void setArchiveControlValidateResult(MatchTaskVo taskVo) {
        // 校验封档的取卡匹配日期范围
        final String type = "acmatchcard";
        // Validates the task range against archive control for every file, with business type
        // "acmatchcard". Start and end are converted with KDDateUtils' time zone. A one-day range
        // uses a day item, otherwise a range item, and each item's index is its position in the
        // file iteration order.
        Date ArchiveControlStartDate = WTCDateUtils.toDate(taskVo.getStart(), KDDateUtils.getTimeZone().toZoneId());
        Date ArchiveControlEndDate = WTCDateUtils.toDate(taskVo.getEnd(), KDDateUtils.getTimeZone().toZoneId());
        // 封档校验传入的项
        List<ArchiveControlItem> items = new ArrayList<>(10);
        int index = 0;
        for (Long attFileBoId : taskVo.getAttFileBoIds()) {
            ArchiveControlItem item;
            if (!WTCDateUtils.isSameDate(ArchiveControlStartDate, ArchiveControlEndDate)) {
                item = ArchiveControlItem.ofRange(index, attFileBoId, ArchiveControlStartDate, ArchiveControlEndDate);
            } else {
                item = ArchiveControlItem.ofDay(index, attFileBoId, ArchiveControlStartDate);
            }
            items.add(item);
            index++;
        }
        ArchiveControlValidateRequest request = new ArchiveControlValidateRequest();
        request.setArchiveControlItems(items);
        request.setBizType(type);
        request.setOperateTime(new Date());
        // 调用封档的校验接口
        ArchiveControlValidateResponse response = ArchiveControlSupport.getInstance().validateDateRange(request);
        // A successful response stores an empty list, so a non-empty result list comes only from a
        // failed validation.
        if (response.isSuccess()) {
            taskVo.setArchiveControlValidateResultList(new ArrayList<>());
        } else {
            taskVo.setArchiveControlValidateResultList(response.getFailArchiveControlValidateResults());
        }
    }

}
