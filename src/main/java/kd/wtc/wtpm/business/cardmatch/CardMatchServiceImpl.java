/*
 * Prepares and runs a batch attendance card-matching task. batchCardMatch builds a MatchTaskVo
 * through beforeBatchCardMatch, which reads the date range and the sharding details, and then
 * fillTaskVo. fillTaskVo loads the attendance files, their mode, card and time-zone schedules, the
 * sorted sign cards and the overtime duty-date bounds onto that same object. The object is then
 * passed to doBatchCardMatch. If any step throws, the concurrency-control record for the subtask
 * is deleted before the exception is handled.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateResult;
import kd.sdk.wtc.wtp.business.archctrl.model.DateRange;
import kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchEventArgs;
import kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchExtPlugin;
import kd.sdk.wtc.wtpm.business.cardmatch.BeforeCardMatchIntersectionEventArgs;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchIntersectionExtPlugin;
import kd.sdk.wtc.wtpm.model.cardmatch.SignCardExt;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.business.person.WTCAssignmentQuerySupport;
import kd.wtc.wtbs.business.servicehelper.WTCServiceHelper;
import kd.wtc.wtbs.business.task.common.WTCSource;
import kd.wtc.wtbs.business.task.concurrencyctrl.TaskConcurrencyCtrlHelper;
import kd.wtc.wtbs.business.task.executor.WTCShardingAbleTask;
import kd.wtc.wtbs.business.task.executor.WTCTaskParam;
import kd.wtc.wtbs.business.task.sharding.std.WTCTaskCalShardingDetail;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.evaluation.EvaluationServiceHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.constants.takecard.CardRuleConstants;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.enums.AttModeEnum;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.enums.signcard.OnceCardModeEnum;
import kd.wtc.wtbs.common.enums.signcard.TaskCardModeEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.model.attfile.FileEmpPosOrgRelDto;
import kd.wtc.wtbs.common.model.bill.tp.TpBillEntryEntityValidVo;
import kd.wtc.wtbs.common.model.bill.tp.TpBillWithTimeVo;
import kd.wtc.wtbs.common.model.bill.tp.TpEntryValidTimeVo;
import kd.wtc.wtbs.common.model.bill.va.VaBillEntryEntityValidVo;
import kd.wtc.wtbs.common.model.bill.va.VaBillWithTimeVo;
import kd.wtc.wtbs.common.model.bill.va.VaEntryValidTimeVo;
import kd.wtc.wtbs.common.model.evaluation.DutyShift;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.evaluation.ShiftDetail;
import kd.wtc.wtbs.common.model.sign.CheckCard;
import kd.wtc.wtbs.common.model.sign.CheckCardEntry;
import kd.wtc.wtbs.common.model.sign.MultiCard;
import kd.wtc.wtbs.common.model.sign.MultiCardEntry;
import kd.wtc.wtbs.common.model.sign.MultiCardEntryDTO;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.SignCardDTO;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;
import kd.wtc.wtbs.common.model.sign.TimeSeq;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.wtbd.common.enums.TakeCardRuleRefDayEnum;
import kd.wtc.wtbs.wtom.common.rpc.OtDutyDateStartEndTime;
import kd.wtc.wtpm.business.ext.model.cardmatch.CardMatchTaskVoExtImpl;
import kd.wtc.wtpm.business.ext.model.cardmatch.MatchVoExtImpl;
import kd.wtc.wtpm.business.ext.model.cardmatch.SignCardExtImpl;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.common.vo.cardmatch.ExLogVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchDetailVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.OffRangeVo;
import kd.wtc.wtpm.common.vo.cardmatch.ShiftVo;
import kd.wtc.wtpm.common.vo.cardmatch.TakeCardRangeVo;
import kd.wtc.wtpm.common.vo.cardmatch.TaskSummaryVo;
import kd.wtc.wtpm.common.vo.cardmatch.TaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.TimeZoneVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;
import kd.wtc.wtpm.constants.sign.CardMatchKDString;
import kd.wtc.wtpm.enums.MatchStatusEnum;

public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {
    private static final Log LOG = LogFactory.getLog(CardMatchServiceImpl.class);

    @Override
    public void batchCardMatch(WTCTaskParam taskParams) {
        LOG.info("cardmatch,start....");
        // Start time for the batchMatch cost log; that log is only reached when preparation and
        // matching both finish without an exception.
        long batchMatch = System.currentTimeMillis();
        try {
            // The cast holds because beforeBatchCardMatch always returns the MatchTaskVo it
            // created, whether fillTaskVo fills it or returns early.
            MatchTaskVo taskVo = (MatchTaskVo) beforeBatchCardMatch(taskParams);
            doBatchCardMatch(taskVo);
            costLog("batchMatch", batchMatch);
        } catch (Exception exception) {
            LOG.warn("batchCardMatch,执行异常", exception);
            // 异常 无论是手动还是自动都要把任务并行控制到的匹配子任务 删除。
            TaskConcurrencyCtrlHelper.getInstance().deleteBySubTaskIds("wtpm_matchtask", Collections.singletonList(taskParams.getTaskId()));
            CardMatchHelper.processException(taskParams);
        }
    }

    /**
     * 构造任务信息, 数据准备
     *
     * @param taskParams 任务参数
     * @return 任务信息
     */
    @Override
    protected TaskVo beforeBatchCardMatch(WTCTaskParam taskParams) {
        MatchTaskVo taskVo = new MatchTaskVo();
        taskVo.setStartTime(new Date());

        String type = taskParams.getTaskSource();
        // 分布式匹配任务
        if (WTCSource.MANUAL.code.equals(type)
                || WTCSource.SCHEDULE.code.equals(type)
                || WTCSource.BATCH_AD.getCode().equals(type)) {
            // Only manual, scheduled and batch sources are treated as distributed; for any other
            // source, taskId and subTaskId are not set here.
            taskVo.setDistributed(true);
            taskVo.setTaskId(taskParams.getMainTaskId());
            taskVo.setSubTaskId(taskParams.getTaskId());
        }
        // 匹配任务来源
        taskVo.setSource(taskParams.getTaskSource());

        // Parameters are read as strings in the format yyyy-MM-dd HH:mm:ss; a missing parameter
        // reaches the parser as the text "null" through String.valueOf.
        Date startDate = WTCDateUtils.str2Date(String.valueOf(taskParams.getParam("startDate")), "yyyy-MM-dd HH:mm:ss");
        Date endDate = WTCDateUtils.str2Date(String.valueOf(taskParams.getParam("endDate")), "yyyy-MM-dd HH:mm:ss");
        taskVo.setStartDate(startDate);
        taskVo.setEndDate(endDate);
        // The date-only forms are what the sign-card query receives; the full Date values bound
        // the file and overtime queries.
        taskVo.setStart(WTCDateUtils.toLocalDate(startDate));
        taskVo.setEnd(WTCDateUtils.toLocalDate(endDate));

        // 任务对象
        List<Object> details = taskParams.getTaskShardingDetails();
        // Sets collapse duplicates across shards: two details for one employee with different
        // files give one employee id and two file ids.
        taskVo.setAttFileIds(new HashSet<>(details.size()));
        taskVo.setEmployeeIds(new HashSet<>(details.size()));
        taskVo.setAttFileBoIds(new HashSet<>(details.size()));

        for (Object detail : details) {
            // Each detail must be a WTCTaskCalShardingDetail; any other type throws
            // ClassCastException, which batchCardMatch catches.
            WTCTaskCalShardingDetail shardingDetail = (WTCTaskCalShardingDetail) detail;
            taskVo.getEmployeeIds().add(shardingDetail.getEmployeeId());
            taskVo.getAttFileIds().add(shardingDetail.getAttFileId());
            taskVo.getAttFileBoIds().add(shardingDetail.getAttFileBoId());
        }

        return fillTaskVo(taskVo);
    }

    /**
     * 构造人员的考勤档案信息和签卡信息
     *
     * @param taskVo 任务信息
     * @return 任务信息
     */
    private TaskVo fillTaskVo(MatchTaskVo taskVo) {
        /* 匹配任务信息 */
        TaskSummaryVo summary = new TaskSummaryVo();
        Set<Long> employeeIds = taskVo.getEmployeeIds();
        Map<Long, List<DynamicObject>> employeeAttFileMap = new HashMap<>(employeeIds.size());

        /* 查询档案与排班信息 */
        String queryFields = "boid,employee.id,bsed,bsled,enddate,id,org.id,atttag.attendstatus,affiliateadminorg.id,wtteinfo.frozenstartdate,wtteinfo.frozenenddate,usablestatus,empposorgrel";
        // The file is kept when its effective range overlaps the task range (bsed <= end and bsled
        // >= start). For a task covering March 1–31, a file valid from February 15 to March 10 is
        // included.
        AttFileQueryParam queryParam = new AttFileQueryParam(WTCDateUtils.addDays(taskVo.getStartDate(), 0), taskVo.getEndDate());
        queryParam.setqFilter(new QFilter("bsed", "<=", taskVo.getEndDate()).and("bsled", ">=", taskVo.getStartDate()));
        // Files are selected by the shard business ids with permission checks off and usable
        // status 0 or -1, not by employee.
        queryParam.setAuthCheck(Boolean.FALSE);
        queryParam.setProperties(queryFields);
        queryParam.setSetBoIds(taskVo.getAttFileBoIds());
        queryParam.setAttStatus(null);
        // 按使用状态过滤：0、-1
        queryParam.setUsableStatus(Sets.newHashSet("0", "-1"));

        long attFileQuery = System.currentTimeMillis();
        List<DynamicObject> attFileList = AttFileQueryServiceImpl.getInstance().queryAttFiles(queryParam);
        costLog("attFileQuery", attFileQuery);
        // On this early return, the summary, the file map and all schedule, card and overtime maps
        // are left unset on the task.
        if (CollectionUtils.isEmpty(attFileList)) {
            LOG.warn("cardmatch,taskId = {},未找到考勤档案", taskVo.getTaskId());
            return taskVo;
        }

        // These are the business ids actually found, which can be fewer than the requested ones;
        // the summary still carries the full input employee set.
        Set<Long> attFileBoIds = new HashSet<>(attFileList.size());
        for (DynamicObject attFile : attFileList) {
            attFileBoIds.add(attFile.getLong("boid"));

            // 填充人员对应的多份考勤档案信息
            List<DynamicObject> attFiles = employeeAttFileMap.get(attFile.getLong("employee.id"));
            if (CollectionUtils.isEmpty(attFiles)) {
                List<DynamicObject> fileList = new ArrayList<>(1);
                fileList.add(attFile);
                employeeAttFileMap.put(attFile.getLong("employee.id"), fileList);
                continue;
            }

            attFiles.add(attFile);
            employeeAttFileMap.put(attFile.getLong("employee.id"), attFiles);
        }
        summary.setAttFileBoIds(attFileBoIds);
        summary.setEmployeeIds(taskVo.getEmployeeIds());
        taskVo.setSummary(summary);
        taskVo.setEmployeeAttFileMap(employeeAttFileMap);

        // 考勤方式
        AttFileScheduleQueryParam param = new AttFileScheduleQueryParam();
        param.setFileBoIdSet(attFileBoIds);
        long attModeQuery = System.currentTimeMillis();
        Map<Long, List<DynamicObject>> attModeMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleConfig.MODE, param);
        costLog("attModeQuery", attModeQuery);
        taskVo.setAttModeMap(attModeMap);

        // 考勤卡
        long attCardQuery = System.currentTimeMillis();
        Map<Long, List<DynamicObject>> attCardMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleConfig.CARD, param);
        costLog("attCardQuery", attCardQuery);
        taskVo.setAttCardMap(attCardMap);

        // 时区
        param.setLoad(Boolean.TRUE);
        long timeZoneQuery = System.currentTimeMillis();
        Map<Long, List<DynamicObject>> timeZoneMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleConfig.TZ, param);
        costLog("timeZoneQuery", timeZoneQuery);
        taskVo.setTimeZoneMap(timeZoneMap);

        // 生成签卡对象
        long signCardQuery = System.currentTimeMillis();
        // Sign cards are fetched by employee and by date-only range, independently of which files
        // were found.
        List<SignCard> allSignCards = CardMatchHelper.getAllSignCardsByEmployees(taskVo.getEmployeeIds(), taskVo.getStart(), taskVo.getEnd());
        costLog("signCardQuery", signCardQuery);
        // Employees with no sign cards get no entry in this map.
        Map<Long, List<SignCard>> signCardMap = allSignCards.stream().collect(Collectors.groupingBy(SignCard::getEmployeeId));
        // 按签卡时间升序，时间相同时按来源排序
        for (Map.Entry<Long, List<SignCard>> entry : signCardMap.entrySet()) {
            entry.getValue().sort(
                    (o1, o2) -> {
                        LocalDateTime localDateTime1 = o1.getSignPointUtc();
                        LocalDateTime localDateTime2 = o2.getSignPointUtc();
                        if (null != localDateTime1 && null != localDateTime2) {
                            if (localDateTime1.compareTo(localDateTime2) < 0) {
                                return -1;
                            } else if (localDateTime1.compareTo(localDateTime2) == 0) {
                                long source1 = o1.getSource();
                                long source2 = o2.getSource();
                                return Long.compare(source1, source2);
                            } else {
                                return 1;
                            }

                        }
                        return 0;
                    }
            );
        }

        taskVo.setSignCardMap(signCardMap);

        // 加班单
        long otApplyBillQuery = System.currentTimeMillis();
        // Remote call to the overtime service with the employees and the full date range. The
        // unchecked cast expects a map from employee id to a map from duty date to start and end
        // times.
        Map<Long, Map<Date, OtDutyDateStartEndTime>> otApplyBills = (Map<Long, Map<Date, OtDutyDateStartEndTime>>) WTCServiceHelper.invokeWtcWtomBizService("IOverTimeApplyBillService", "queryDutyDateMaxAndMinTime", new Object[]{taskVo.getEmployeeIds(), taskVo.getStartDate(), taskVo.getEndDate()});
        costLog("otApplyBillQuery", otApplyBillQuery);
        taskVo.setOtApplyMap(otApplyBills);
        return taskVo;
    }

    /*
     * Runs attendance card matching for a batch of employees and records a per-file matching result
     * for the task. doBatchCardMatch preloads everything matching needs into the shared MatchTaskVo
     * over a date window widened by two days on each side: effective punches, assignment overlaps,
     * duty shifts, take-card rules, shifts, manual point tags and applications. It then runs
     * singleAttMatch per employee under file-level concurrency control. Afterwards setExcludeAttFileBo
     * adds SUCCESS details for files that were never matched, and the task is saved. Unless the
     * distributed sub-task was stopped, the after-match plugin, the effective card save and the quota
     * pool update follow.
     */

    /**
     * 批量刷卡匹配
     *
     * @param taskVo
     **/
    private void doBatchCardMatch(MatchTaskVo taskVo) {
        // When the summary holds no file bo ids, no matching is done: only the exclusion details
        // are added and the task is saved. All queries, plugins and concurrency registration are
        // skipped.
        if (WTCCollections.isEmpty(taskVo.getSummary().getAttFileBoIds())) {
            setExcludeAttFileBo(taskVo);
            // 保存匹配任务
            boolean stop = taskVo.isDistributed() && WTCShardingAbleTask.WTCShardingTaskHelper.isStop(taskVo.getSubTaskId());
            saveTaskDetail(taskVo, stop);
            return;
        }
        //扩展前后两天,查数据
        Date shiftStart = WTCDateUtils.getCustomDate(taskVo.getStartDate(), -2);
        Date shiftEnd = WTCDateUtils.getCustomDate(taskVo.getEndDate(), 2);

        LocalDate shiftStartLocal = WTCDateUtils.toLocalDate(shiftStart);
        LocalDate shiftEndLocal = WTCDateUtils.toLocalDate(shiftEnd);
        long effectiveCardQuery = System.currentTimeMillis();
        //预设前后有效打卡数据
        CardMatchHelper.getWorkEffectivePoints(false, shiftStartLocal, taskVo.getEmployeeIds(), taskVo);
        CardMatchHelper.getWorkEffectivePoints(true, shiftEndLocal, taskVo.getEmployeeIds(), taskVo);
        costLog("effectiveCardQuery", effectiveCardQuery);

        //查询hr档案对应的任岗信息Id及其在范围内最大有效开始日期及结束日期
        Map<Long, FileEmpPosOrgRelDto> fileEmpPosOrgRelMap = queryFileEmpPosOrgRelDto(taskVo);
        taskVo.setFileEmpPosOrgRelMap(fileEmpPosOrgRelMap);
        long dutyShiftQuery = System.currentTimeMillis();
        // Duty shifts are fetched by file bo id over the widened window, not by employee id.
        DutyShiftResponse dutyShifts = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(new ArrayList<>(taskVo.getAttFileBoIds()), shiftStart, shiftEnd);
        costLog("dutyShiftQuery", dutyShiftQuery);
        taskVo.setDutyShift(dutyShifts);

        long ruleConfigQuery = System.currentTimeMillis();
        Map<Long, List<DynamicObject>> ruleConfigMap = CardMatchHelper.getAllTakeRuleConfigs(shiftStart, shiftEnd);
        costLog("ruleConfigQuery", ruleConfigQuery);
        taskVo.setRuleConfigMap(ruleConfigMap);
        long takeRuleQuery = System.currentTimeMillis();
        Map<Long, List<DynamicObject>> ruleMap = CardMatchHelper.getAllTakeRules(shiftStart, shiftEnd);
        costLog("takeRuleQuery", takeRuleQuery);
        taskVo.setRuleMap(ruleMap);
        long shiftQuery = System.currentTimeMillis();
        Map<Long, List<DynamicObject>> shiftMap = CardMatchHelper.getAllShifts(shiftStart, shiftEnd);
        costLog("shiftQuery", shiftQuery);
        taskVo.setShiftMap(shiftMap);
        long pointTagQuery = System.currentTimeMillis();
        Map<Long, Map<LocalDate, Map<String, PointTagLog>>> pointTagMap = CardMatchHelper.getAllManualPointTag(taskVo, shiftStartLocal, shiftEndLocal);
        costLog("pointTagQuery", pointTagQuery);
        taskVo.setPointTagMap(pointTagMap);
        long vaApplyQuery = System.currentTimeMillis();
        CardMatchHelper.getAllVaApplyBills(taskVo);
        CardMatchHelper.getAllTpApplyBills(taskVo);
        costLog("vaApplyQuery", vaApplyQuery);

        // The intersection plugin proxy is only stored on taskVo here; it is invoked during
        // per-employee matching.
        WTCPluginProxy<CardMatchIntersectionExtPlugin> intersectionExtInstance = WTCPluginProxyFactory.create(null,
                CardMatchIntersectionExtPlugin.class, "kd.sdk.wtc.wtpm.business.cardmatch.CardMatchIntersectionExtPlugin", null);
        taskVo.setIntersectionExtPluginProxy(intersectionExtInstance);

        int size = 0;
        int employeeSize = taskVo.getEmployeeIds().size();
        long calculateQuery = System.currentTimeMillis();
        Set<Long> allAttFileBoIds = taskVo.getAttFileBoIds();
        // Distributed runs reuse the scheduler's task and sub-task ids. Standalone runs generate
        // fresh ones, so the concurrency registration and its release below always share a
        // sub-task key.
        Long taskId = taskVo.isDistributed() ? taskVo.getTaskId() : DB.genGlobalLongId();
        Long subTaskId = taskVo.isDistributed() ? taskVo.getSubTaskId() : DB.genGlobalLongId();

        // 支持并发排除档案
        Set<Long> concurrencyExcludeBoIdSet = new HashSet<>(4);
        // 批量AD不走并发控制
        if (!WTCSource.BATCH_AD.getCode().equals(taskVo.getSource())) {
            // Registers this sub-task for the given file bo ids under the "wtpm_matchtask" key.
            // The returned ids are stored on taskVo as the concurrency exclusion set. BATCH_AD
            // runs skip this and keep an empty set.
            concurrencyExcludeBoIdSet = TaskConcurrencyCtrlHelper.getInstance().getRunningKeyList("wtpm_matchtask", new ArrayList<>(allAttFileBoIds), taskId, subTaskId);
        }
        if (WTCCollections.isNotEmpty(concurrencyExcludeBoIdSet)) {
            taskVo.setExcludeForConcurrencyMatchFileBoIdSet(concurrencyExcludeBoIdSet);
        }

        try {
            // Must run before the employee loop, because it sets archive-control validation
            // results on taskVo that matching reads.
            CardMatchHelper.setArchiveControlValidateResult(taskVo);
            for (Long employeeId : taskVo.getEmployeeIds()) {
                singleAttMatch(employeeId, taskVo);
                size++;
                // Progress is reported every 100 employees and once more at the end. For example,
                // with 250 employees it reports 40 at 100, 80 at 200 and 100 at 250. The float
                // result is truncated by the int cast.
                if (size == employeeSize || size % 100 == 0) {
                    float sizeFloat = size * 1.0F;
                    float employeeSizeFloat = employeeSize * 1.0F;

                    float currentProgress = (sizeFloat / employeeSizeFloat) * 100;

                    WTCShardingAbleTask.WTCShardingTaskHelper.reportProgress(taskVo.getSubTaskId(), (int) currentProgress);
                }
            }
        } catch (Exception e) {
            // A matching failure does not propagate. It marks the summary as ERROR with the
            // exception message, and the finally block still saves whatever was matched.
            LOG.warn("cardmatch,执行异常", e);
            taskVo.getSummary().setMessage(e.getMessage());
            taskVo.getSummary().setStatus("ERROR");
        } finally {
            // The nested try keeps a failure while saving or running plugins from skipping the
            // concurrency release in the innermost finally.
            try {
                // 为未匹配的档案补充匹配明细
                setExcludeAttFileBo(taskVo);
                // 保存匹配任务
                boolean stop = taskVo.isDistributed() && WTCShardingAbleTask.WTCShardingTaskHelper.isStop(taskVo.getSubTaskId());
                costLog("matchCalculate", calculateQuery);
                long saveTaskDetail = System.currentTimeMillis();
                saveTaskDetail(taskVo, stop);
                costLog("saveTaskDetail", saveTaskDetail);
                if (!stop) {
                    //刷卡计算完成后插件
                    long saveEffectiveCard = System.currentTimeMillis();
                    WTCPluginProxy<AfterCardMatchExtPlugin> afterExtPluginProxy = WTCPluginProxyFactory.create(null,
                            AfterCardMatchExtPlugin.class, "kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchExtPlugin", null);
                    // The event args wrap taskVo, so whatever the after-match plugin changes
                    // through them is seen by batchSaveEffectiveCards next.
                    if (null != afterExtPluginProxy && afterExtPluginProxy.hasPlugin()) {
                        CardMatchTaskVoExtImpl taskVoExtImpl = new CardMatchTaskVoExtImpl(taskVo);
                        AfterCardMatchEventArgs param = new AfterCardMatchEventArgs(taskVoExtImpl);
                        afterExtPluginProxy.invokeReplace(plugin -> afterCardMatchingBatchLog(param, taskVo, plugin));
                    }
                    //有效打卡计算结果批量保存
                    CardMatchHelper.batchSaveEffectiveCards(taskVo);
                    costLog("saveEffectiveCard", saveEffectiveCard);
                    long updateAdQuotaPool = System.currentTimeMillis();
                    // Recalculates the quota pool for the same widened window and employee set
                    // that matching loaded.
                    SupQuotaPoolTaskService.updateAdQuotaPool(shiftStart, shiftEnd, taskVo.getEmployeeIds(), false);
                    costLog("updateAdQuotaPool", updateAdQuotaPool);
                }
            } catch (Exception e) {
                LOG.warn("cardmatch,执行异常", e);
                taskVo.getSummary().setMessage(e.getMessage());
                taskVo.getSummary().setStatus("ERROR");
            } finally {
                // 批量AD不走并发控制
                if (!WTCSource.BATCH_AD.getCode().equals(taskVo.getSource())) {
                    // 释放并发占用
                    TaskConcurrencyCtrlHelper.getInstance().deleteBySubTaskIds("wtpm_matchtask", Collections.singletonList(subTaskId));
                }
            }
        }
    }

    /**
     * 查询个人档案信息ID返回值
     *
     * @param taskVo 上下文数据
     * @return 查询hr档案对应的任岗信息ID及其在范围内最大有效开始日期及结束日期
     */
    private Map<Long, FileEmpPosOrgRelDto> queryFileEmpPosOrgRelDto(MatchTaskVo taskVo) {
        Map<Long, FileEmpPosOrgRelDto> result = new HashMap<>(16);
        Map<Long, List<DynamicObject>> employeeAttFileMap = taskVo.getEmployeeAttFileMap();
        List<DynamicObject> files = employeeAttFileMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        // Several file versions can share one assignment id, so the ids are collected into a set
        // to query each record once.
        Set<Long> empPosOrgRelSet = files.stream().map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "empposorgrel")).collect(Collectors.toSet());
        // 查询任职经历
        Map<Long, DynamicObject> empPosOrgRelMap = WTCAssignmentQuerySupport.queryJobDetailsMapByIds(empPosOrgRelSet, "id,employee,startdate,enddate,isdeleted");
        for (DynamicObject attFileDy : files) {
            long empPosOrgRelId = WTCDynamicObjectUtils.getBaseDataId(attFileDy, "empposorgrel");
            DynamicObject empPosOrgRelDy = empPosOrgRelMap.get(empPosOrgRelId);
            if (empPosOrgRelDy == null) {
                continue;
            }
            if (empPosOrgRelDy.getBoolean("isdeleted")) {
                continue;
            }
            Date bsed = attFileDy.getDate("bsed");
            Date bsled = attFileDy.getDate("bsled");
            Date startDate = empPosOrgRelDy.getDate("startdate");
            Date endDate = empPosOrgRelDy.getDate("enddate");
            // Skips files whose validity does not overlap the assignment's start and end dates at
            // all.
            if (!WTCDateUtils.hasIntersectionLCRC(startDate, endDate, bsed, bsled)) {
                continue;
            }
            FileEmpPosOrgRelDto dto = new FileEmpPosOrgRelDto();
            dto.setAttFileId(attFileDy.getLong("id"));
            dto.setAttFileBoId(attFileDy.getLong("boid"));
            dto.setEmpPosOrgRel(empPosOrgRelId);
            // 获取任职经历和档案的最大交集
            dto.setStartDate(startDate.before(bsed) ? bsed : startDate);
            dto.setEndDate(endDate.after(bsled) ? bsled : endDate);
            // Keyed by file version id, not bo id, so each version of one file gets its own entry.
            result.put(attFileDy.getLong("id"), dto);
        }
        return result;
    }

    /**
     * 没有匹配过的集合需要赋值
     *
     * @param taskVo
     */
    private void setExcludeAttFileBo(MatchTaskVo taskVo) {
        costLog("setExcludeAttFileBo start", System.currentTimeMillis());
        TaskSummaryVo summary = taskVo.getSummary();
        Set<Long> allBoIds = taskVo.getAttFileBoIds();
        Set<Long> attFileBoIds = summary.getAttFileBoIds();
        // 没有匹配过的集合需要赋值
        Set<Long> excludeFileBoIds = allBoIds.stream().filter(fileBoId -> !attFileBoIds.contains(fileBoId)).collect(Collectors.toSet());
        if (WTCCollections.isEmpty(excludeFileBoIds)) {
            return;
        }

        String queryFields = "boid,employee.id,bsed,bsled,enddate,id,org.id,atttag.attendstatus,affiliateadminorg.id,wtteinfo.frozenstartdate,wtteinfo.frozenenddate,usablestatus";

        // The query starts one day before the task start, so file versions that end just before
        // the range are still found.
        AttFileQueryParam queryParam = new AttFileQueryParam(WTCDateUtils.addDays(taskVo.getStartDate(), -1),
                taskVo.getEndDate());
        // Permission checks are turned off, and attendance status is left unset so it is not
        // filtered. Only files with usable status "0" or "-1" are returned.
        queryParam.setAuthCheck(Boolean.FALSE);
        queryParam.setProperties(queryFields);
        queryParam.setSetBoIds(excludeFileBoIds);
        queryParam.setAttStatus(null);
        queryParam.setUsableStatus(Sets.newHashSet(new String[]{"0", "-1"}));
        List<DynamicObject> attFileList = AttFileQueryServiceImpl.getInstance().queryAttFiles(queryParam);
        if (WTCCollections.isEmpty(attFileList)) {
            return;
        }
        //根据档案BO分组
        Map<Long, List<DynamicObject>> fileBoMap = attFileList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
        for (Map.Entry<Long, List<DynamicObject>> entry : fileBoMap.entrySet()) {
            //按生效日期升序
            List<DynamicObject> list = entry.getValue();
            // Sorting by bsed ascending puts the earliest file version first, which is the one
            // whose employee is used below.
            list.sort((o1, o2) -> {
                Date o1Date = o1.getDate("bsed");
                Date o2Date = o2.getDate("bsed");
                return Long.compare(o1Date.getTime(), o2Date.getTime());
            });
        }
        for (Long fileBoId : excludeFileBoIds) {
            List<DynamicObject> list = fileBoMap.get(fileBoId);
            // Bo ids with no file version in the queried range get no detail.
            if (WTCCollections.isEmpty(list)) {
                continue;
            }
            DynamicObject dy = WTCCollectionIndexUtil.getEleFromList(list, 0)
                    .orElse(null);
            if (dy == null) {
                return;
            }
            // The detail is built from all versions of the file, and the employee comes from the
            // earliest version.
            MatchDetailVo detail = initMatchDetailVo(dy.getLong("employee.id"), taskVo, list);
            detail.setMatchStatusEnum(MatchStatusEnum.SUCCESS);
            detail.setStartDate(taskVo.getStartDate());
            detail.setEndDate(taskVo.getEndDate());
            taskVo.getDetailList().add(detail);
        }
        costLog("setExcludeAttFileBo end", System.currentTimeMillis());
    }

    /*
     * Runs card matching for one employee inside a match task. The employee's attendance file records
     * are grouped by boid and each group is sorted by "bsed". Each group is then either marked as not
     * calculated or matched day by day. Every group adds one MatchDetailVo to the task's detail list,
     * and problems become ExLogVo entries in the task's exception log list; both lists live on the
     * shared MatchTaskVo. Per-day work goes through CardMatchHelper setters and the
     * isLegalMatch, isLegalSingleMatch and processSingleMatch. Manual or AD-triggered runs then call
     * after-match extension plugins and batch-save effective cards.
     */

    /**
     * 单个员工的考勤信息匹配
     *
     * @param taskVo 刷卡匹配任务VO
     */
    public void singleAttMatch(Long employeeId, MatchTaskVo taskVo) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("cardmatch,单人[{}]开始", employeeId);
        }
        // Any exception thrown while grouping or matching is logged at info level and is not
        // rethrown to the caller, so the finally block still runs the plugins and the card save.
        try {
            //获取员工对应的所有考勤档案
            List<DynamicObject> attFiles = taskVo.getEmployeeAttFileMap().get(employeeId);
            // A null or empty list ends the method here, but the finally block still runs for
            // manual or AD-triggered tasks.
            if (CollectionUtils.isEmpty(attFiles)) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("cardmatch,员工[{}]不存在考勤档案", employeeId);
                }
                return;
            }
            //按考勤档案boid分组
            Map<Long, List<DynamicObject>> map = attFiles.stream()
                    .collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
            //获取并发计算获取日程时不需要计算的考勤档案集合
            Set<Long> excludeForConcurrencyMatchFileBoIdSet = taskVo.getExcludeForConcurrencyMatchFileBoIdSet();
            //按照考勤档案为单位进行考勤信息匹配
            for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {
                //同一考勤档案boid下的多条考勤档案
                List<DynamicObject> list = entry.getValue();
                //按照生效日期升序排列
                list.sort((o1, o2) -> {
                    // Every record must carry a "bsed" date. Sorting earliest first lets later
                    // code treat the first element as the earliest start and the last element as
                    // the latest record.
                    Date o1Date = o1.getDate("bsed");
                    Date o2Date = o2.getDate("bsed");
                    return Long.compare(o1Date.getTime(), o2Date.getTime());
                });
                //如果该考勤档案在并发计算获取日程时不需要计算
                if (excludeForConcurrencyMatchFileBoIdSet.contains(entry.getKey())) {
                    //初始化MatchDetailVo
                    MatchDetailVo detail = initMatchDetailVo(employeeId, taskVo, list);
                    // The detail is added before its status is set; the list holds the same
                    // object, so the later setters still take effect.
                    taskVo.getDetailList().add(detail);
                    detail.setMatchStatusEnum(MatchStatusEnum.NOT_ACCOUNT);
                    detail.setAllNotAccount(true);
                    //初始化ExLogVo
                    ExLogVo exLog = initExLogVo(taskVo, list.get(0), taskVo.getStart());
                    exLog.setDesc(CardMatchKDString.underTask());
                    taskVo.getExLogList().add(exLog);
                    continue;
                }
                //一组考勤档案都按照同一条考勤档案匹配
                processSingleAttFileBoMatch(employeeId, taskVo, list);
            }
        } catch (Exception exception) {
            if (LOG.isInfoEnabled()) {
                LOG.info("cardmatch,执行异常(单人)", exception);
            }
        } finally {
            // Plugin invocation and the effective card save happen only for manual or AD-triggered
            // runs; for other runs nothing in this method persists results.
            if (taskVo.isManualPointTag() || taskVo.isFromAdTrigger()) {
                // The proxy is built for the AfterCardMatchExtPlugin extension point, and plugins
                // are called only when the proxy exists and reports at least one registered
                // plugin.
                WTCPluginProxy<AfterCardMatchExtPlugin> afterExtPluginProxy = WTCPluginProxyFactory.create(null, AfterCardMatchExtPlugin.class, "kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchExtPlugin", null);
                if (null != afterExtPluginProxy && afterExtPluginProxy.hasPlugin()) {
                    CardMatchTaskVoExtImpl taskVoExtImpl = new CardMatchTaskVoExtImpl(taskVo);
                    AfterCardMatchEventArgs param = new AfterCardMatchEventArgs(taskVoExtImpl);
                    // Each plugin receives the event args that wrap the task through
                    // CardMatchTaskVoExtImpl, together with the task itself.
                    afterExtPluginProxy.invokeReplace(plugin -> afterCardMatchingSingleLog(param, taskVo, plugin));
                }

                // 批量保存有效卡
                CardMatchHelper.batchSaveEffectiveCards(taskVo);

            }
        }
    }

    /**
     * 根据考勤档案进行单人刷卡匹配
     *
     * @param employeeId 员工id
     * @param taskVo 刷卡匹配任务VO
     * @param attFiles 相同考勤档案id的考勤档案
     */
    private void processSingleAttFileBoMatch(Long employeeId, MatchTaskVo taskVo, List<DynamicObject> attFiles) {
        //初始化MatchDetailVo
        MatchDetailVo detail = initMatchDetailVo(employeeId, taskVo, attFiles);
        // The detail is registered first, so even a stopped or out-of-range group appears in the
        // detail list.
        taskVo.getDetailList().add(detail);

        //分布式任务是否已被停止
        boolean stop = taskVo.isDistributed() && WTCShardingAbleTask.WTCShardingTaskHelper.isStop(taskVo.getSubTaskId());
        // A distributed subtask that has been stopped leaves the group as not calculated without
        // writing any exception log.
        if (stop) {
            detail.setMatchStatusEnum(MatchStatusEnum.NOT_ACCOUNT);
            detail.setAllNotAccount(true);
            return;
        }

        // The group's overall span runs from the first record's "bsed" to the last record's
        // "bsled"; this relies on the ascending sort done by the caller.
        Date attFileStart = attFiles.get(0).getDate("bsed");
        Date attFileEnd = attFiles.get(attFiles.size() - 1).getDate("bsled");
        //如果任务开始时间>所有档案结束时间或任务结束时间<所有档案开始时间，即没有一条档案在任务开始~结束时间范围内生效，标记为不计算并记录日志
        if (taskVo.getStartDate().after(attFileEnd) || taskVo.getEndDate().before(attFileStart)) {
            // When the task range and the group span do not overlap at all, the whole group is
            // marked as not calculated.
            detail.setMatchStatusEnum(MatchStatusEnum.NOT_ACCOUNT);
            detail.setAllNotAccount(true);
            ExLogVo exLog = initExLogVo(taskVo, attFiles.get(0), taskVo.getStart());
            String msg = CardMatchKDString.notInAttFileEffectiveDate();
            // The log text spans the full task period, followed by the not-in-effective-date
            // message.
            exLog.setDesc(taskVo.getStart().toString() + "~" + taskVo.getEnd().toString() + msg);
            taskVo.getExLogList().add(exLog);
            return;
        }
        DynamicObject firstAttFile = attFiles.get(0);
        Date firstBsed = firstAttFile.getDate("bsed");
        //计算真实匹配开始/结束时间
        //基准开始日期Math.max(第一条考勤档案生效开始时间，任务开始时间)
        Date actualStart = firstBsed.compareTo(taskVo.getStartDate()) >= 0 ? firstBsed : taskVo.getStartDate();
        // actualStart is the later of the first record's "bsed" and the task start. For example,
        // if "bsed" is day 5 and the task starts on day 1, the start is day 5.
        detail.setStartDate(actualStart);
        DynamicObject latestAttFile = attFiles.get(attFiles.size() - 1);
        Date lastBsled = latestAttFile.getDate("bsled");
        //基准结束日期Min（Math.min(最后一条考勤档案失效时间，任务结束时间),最后一条考勤档案的结束日期）
        Date endDate = lastBsled.compareTo(taskVo.getEndDate()) < 0 ? lastBsled : taskVo.getEndDate();
        // actualEnd is the earliest of the last record's "bsled", the task end and the last
        // record's "enddate". For example, with "bsled" on day 20, the task ending on day 31 and
        // "enddate" on day 15, the end is day 15.
        Date actualEnd = endDate.compareTo(latestAttFile.getDate("enddate")) < 0 ? endDate : latestAttFile.getDate("enddate");
        detail.setEndDate(actualEnd);
        // If the end falls before the start, it is clamped to the start, so the detail spans at
        // least one day; processTaskDetailStatus later counts days from these two dates.
        if (actualEnd.before(actualStart)) {
            detail.setEndDate(actualStart);
        }
        //按照考勤档案逐条进行匹配
        for (DynamicObject attFile : attFiles) {
            //考勤档案生效开始、失效时间与打卡任务生效开始、失效时间取交集
            Date start = attFile.getDate("bsed").compareTo(taskVo.getStartDate()) >= 0 ? attFile.getDate("bsed") : taskVo.getStartDate();
            // Each record's own window is the intersection of its "bsed"/"bsled" with the task
            // range, further capped by its "enddate".
            Date endTemp = attFile.getDate("bsled").compareTo(taskVo.getEndDate()) < 0 ? attFile.getDate("bsled") : taskVo.getEndDate();
            Date end = endTemp.compareTo(attFile.getDate("enddate")) < 0 ? endTemp : attFile.getDate("enddate");
            //当考勤档案状态等于“停止考勤”时，不匹配此条考勤档案，继续处理下一条
            if (AttStatusEnum.ATT_STOP.getCode().equals(attFile.getString("atttag.attendstatus"))) {
                // Records whose attendance status is ATT_STOP are skipped without a log.
                continue;
            }
            //当考勤档案只有一条，且生效开始时间大于失效结束时间，异常日志提示：考勤档案生效日期不在打卡任务计算范围内
            if (start.compareTo(end) > 0 && attFiles.size() == 1) {
                // An empty window is logged as FAIL only when the group has a single record. With
                // several records, a record whose window is empty is skipped below.
                detail.setMatchStatusEnum(MatchStatusEnum.FAIL);
                ExLogVo exLog = initExLogVo(taskVo, attFiles.get(0), WTCDateUtils.toLocalDate(start));
                String msg = CardMatchKDString.notInAttFileEffectiveDate();
                exLog.setDesc(WTCDateUtils.toLocalDate(start).toString() + "~" + taskVo.getEnd().toString() + msg);
                taskVo.getExLogList().add(exLog);
                //直接处理下条档案记录
                continue;
            }
            // No day of the task lies in this record's window, so none is matched under it.
            if (start.compareTo(end) > 0) {
                continue;
            }
            //获取考勤档案中是废弃使用的档案数
            int discardCount = (int) attFiles.stream().filter(dy -> "-1".equals(dy.getString("usablestatus"))).count();
            // The discard count covers the whole group, not the current record. When every record
            // is "-1", each remaining record adds the same discard tip and the group becomes not
            // calculated.
            if (discardCount == attFiles.size()) {
                detail.setMatchStatusEnum(MatchStatusEnum.NOT_ACCOUNT);
                detail.setAllNotAccount(true);
                ExLogVo exLog = initExLogVo(taskVo, attFiles.get(0), WTCDateUtils.toLocalDate(start));
                exLog.setDesc(CardMatchKDString.attFileUseDiscardTips());
                taskVo.getExLogList().add(exLog);
                continue;
            }
            //获取需要匹配的日期列表
            List<LocalDate> actualDateList = CardMatchHelper.getLocalDates(taskVo, start, end, attFile.getLong("id"));
            //处理“人员组织关系记录”变更情况
            long empPosOrgRelId = WTCDynamicObjectUtils.getBaseDataId(attFile, "empposorgrel");

            // relDto stays null when the task has no relation map or has no entry for this record
            // id; a null relDto also triggers the log below.
            FileEmpPosOrgRelDto relDto = null;
            if (taskVo.getFileEmpPosOrgRelMap() != null) {
                relDto = taskVo.getFileEmpPosOrgRelMap().get(attFile.getLong("id"));
            }
            //档案职组织业务主键为0或者考勤档案与初始化的业务主键不一致，则生成对应的日志
            if (relDto == null || relDto.getEmpPosOrgRel() == null
                    || empPosOrgRelId == 0 || !relDto.getEmpPosOrgRel().equals(empPosOrgRelId)) {
                // This takes the first entry of actualDateList, so the date list is assumed to be
                // non-empty here. The log uses type 1, like the other relation logs in this loop.
                ExLogVo exLog = initExLogVo(taskVo, attFile, actualDateList.get(0));
                exLog.setType(1);
                String msg = CardMatchKDString.depEmpJobTips(WTCDateUtils.toLocalDate(start).toString(), WTCDateUtils.toLocalDate(end).toString());
                exLog.setDesc(msg);
                taskVo.getExLogList().add(exLog);
            }
            /** 结合匹配范围与人员组织关系对应的业务开始结束日期进行校验 */
            Date matchStart = WTCDateUtils.toDate(actualDateList.get(0));
            Date matchEnd = WTCDateUtils.toDate(actualDateList.get(actualDateList.size() - 1));
            //业务开始日期在匹配范围内，生成日志
            if (null != relDto) {
                // This check fires when the relation begins strictly after matchStart and no later
                // than matchEnd. The logged range runs from matchStart to the day before the
                // relation start; for example, a match span of day 1 to day 30 and a relation
                // start of day 10 give day 1 to day 9.
                if (relDto.getStartDate().after(matchStart) && !relDto.getStartDate().after(matchEnd)) {
                    ExLogVo exLog = initExLogVo(taskVo, attFile, actualDateList.get(0));
                    exLog.setType(1);
                    Date exEnd = WTCDateUtils.getCustomDate(relDto.getStartDate(), -1);
                    String msg = CardMatchKDString.empPosOrgRelTips(WTCDateUtils.toLocalDate(matchStart).toString(),
                            WTCDateUtils.toLocalDate(exEnd).toString());
                    exLog.setDesc(msg);
                    taskVo.getExLogList().add(exLog);
                }
                //截止日期在匹配范围内，生成日志
                if (relDto.getEndDate().before(matchEnd) && !relDto.getEndDate().before(matchStart)) {
                    // This check fires when the relation ends strictly before matchEnd but not
                    // before matchStart. The logged range runs from the day after the relation end
                    // to matchEnd.
                    ExLogVo exLog = initExLogVo(taskVo, attFile, actualDateList.get(0));
                    exLog.setType(1);
                    Date exStart = WTCDateUtils.getCustomDate(relDto.getEndDate(), 1);
                    String msg = CardMatchKDString.empPosOrgRelTips(WTCDateUtils.toLocalDate(exStart).toString(),
                            WTCDateUtils.toLocalDate(matchEnd).toString());
                    exLog.setDesc(msg);
                    taskVo.getExLogList().add(exLog);
                }
            }
            //按照日期逐天进行匹配
            for (LocalDate localDate : actualDateList) {
                // The day becomes midnight in the system default zone, the same conversion used by
                // initExLogVo and initMatchVo, so all three dates agree.
                Date date = Date.from(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
                //初始化日程MatchVo
                MatchVo matchVo = initMatchVo(employeeId, localDate, attFile);
                //初始化刷卡日志ExLogVo
                ExLogVo exLog = initExLogVo(taskVo, attFile, localDate);
                //设置考勤方式
                CardMatchHelper.setAttMode(taskVo, date, matchVo);
                //设置考勤卡
                CardMatchHelper.setAttCard(taskVo, date, matchVo);
                //设置考勤时区
                CardMatchHelper.setTimeZone(taskVo, matchVo.getLocalDate(), matchVo);
                //设置刷卡记录
                matchVo.setAllSignCards(taskVo.getSignCardMap().get(employeeId));
                //校验是否可继续匹配，不可继续时结束该档案的逐天匹配
                boolean isLegalMatch = isLegalMatch(attFile, matchVo, exLog, attFiles, detail, taskVo, actualDateList);
                // A failed record-level check stops the remaining days of this record only; the
                // outer loop moves on to the next record.
                if (!isLegalMatch) {
                    break;
                }
                //校验当天是否可进行匹配，不可时跳过当天
                boolean isLegalSingleMatch = isLegalSingleMatch(matchVo, exLog, detail, taskVo, attFile, localDate);
                // A failed day-level check skips only the current day.
                if (!isLegalSingleMatch) {
                    continue;
                }
                //处理一人一天的刷卡匹配
                processSingleMatch(taskVo, matchVo, exLog, detail, taskVo.getSummary());
            }
        }
    }

    /**
     * Refines detail statuses from the logs, saves the exception logs and reports back to the
     * parent task. The task counts as failed only when the summary status equals "ERROR", ignoring
     * case.
     */
    private static void saveTaskDetail(MatchTaskVo taskVo, boolean stop) {
        LOG.info("cardmatch,个人详情:size={},异常日志明细:exLogSize={}", taskVo.getDetailList().size(),
                taskVo.getExLogList().size());
        //处理任务详情的状态
        processTaskDetailStatus(taskVo);
        //保存异常日志
        CardMatchHelper.saveMatchExLogs(taskVo, stop, taskVo.getExLogList());
        //是否执行成功
        boolean success = !HRStringUtils.equalsIgnoreCase("ERROR", taskVo.getSummary().getStatus());
        //反写父任务信息
        CardMatchHelper.callBackDispatchTask(taskVo, taskVo.getSummary(), success, stop);
    }

    /**
     * 处理任务详情的状态
     */
    private static void processTaskDetailStatus(MatchTaskVo taskVo) {
        // Logs are grouped by getAttFileId, which initExLogVo fills with the record's boid, so the
        // keys line up with getAttFileBoId on the details.
        Map<Long, List<ExLogVo>> fileBoWithExLogMap = taskVo.getExLogList().stream()
                .collect(Collectors.groupingBy(ExLogVo::getAttFileId));
        for (MatchDetailVo vo : taskVo.getDetailList()) {
            // The condition lets through only details whose status is NOT_ACCOUNT without the
            // allNotAccount flag; every other detail keeps its status.
            if (vo.getMatchStatusEnum() == MatchStatusEnum.SUCCESS
                    || vo.getMatchStatusEnum() == MatchStatusEnum.FAIL
                    || vo.isAllNotAccount()
                    || vo.getMatchStatusEnum() != MatchStatusEnum.NOT_ACCOUNT) {
                continue;
            }
            // Adding one makes the day count include both ends; for example, day 3 to day 7 gives
            // 5 days.
            int days = WTCDateUtils.daysBetween(vo.getStartDate(), vo.getEndDate()) + 1;
            // The lookup by boid expects at least one log for that group. If all 5 days have a log
            // caused by not-account, the status stays NOT_ACCOUNT; with only 3 such logs it
            // becomes FAIL.
            int causeByNotAccountNum = (int) fileBoWithExLogMap.get(vo.getAttFileBoId()).stream()
                    .filter(ExLogVo::isCauseByNotAccount).count();
            vo.setMatchStatusEnum(causeByNotAccountNum == days ? MatchStatusEnum.NOT_ACCOUNT : MatchStatusEnum.FAIL);
        }
    }

    /**
     * 初始化MatchDetailVo
     *
     * @param employeeId 员工id
     * @param taskVo 刷卡匹配任务VO
     * @param attFiles 相同考勤档案id的考勤档案
     * @return 匹配详情
     */
    private MatchDetailVo initMatchDetailVo(Long employeeId, MatchTaskVo taskVo, List<DynamicObject> attFiles) {
        // Org, id and boid come from the latest record in the sorted group. The status starts as
        // SUCCESS, and the matching steps downgrade it.
        MatchDetailVo detail = new MatchDetailVo();
        DynamicObject latestAttFile = attFiles.get(attFiles.size() - 1);
        detail.setOrgId(latestAttFile.getLong("org.id"));
        detail.setAttFileId(latestAttFile.getLong("id"));
        detail.setAttFileBoId(latestAttFile.getLong("boid"));
        detail.setEmployeeId(employeeId);
        detail.setTaskId(taskVo.getTaskId());
        detail.setSubTaskId(taskVo.getSubTaskId());
        detail.setMatchStatusEnum(MatchStatusEnum.SUCCESS);
        return detail;
    }

    /**
     * 初始化ExLogVo
     *
     * @param taskVo 刷卡匹配任务VO
     * @param attFile 考勤档案
     * @param localDate 匹配日期
     * @return 异常日志
     */
    private ExLogVo initExLogVo(MatchTaskVo taskVo, DynamicObject attFile, LocalDate localDate) {
        // The attFileId field is filled from boid rather than id, which is what the grouping in
        // processTaskDetailStatus relies on.
        ExLogVo exLog = new ExLogVo();
        exLog.setMatchTaskId(taskVo.getTaskId());
        exLog.setAttFileId(attFile.getLong("boid"));
        exLog.setMatchDate(Date.from(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
        exLog.setOrgId(attFile.getLong("org.id"));
        return exLog;
    }

    /**
     * 初始化MatchVo日程匹配VO
     *
     * @param employeeId 员工id
     * @param localDate  日期
     * @param attFile    考勤档案
     * @return 日程匹配VO
     */
    private static MatchVo initMatchVo(Long employeeId, LocalDate localDate, DynamicObject attFile) {
        // The MatchVo carries both boid and record id, the attendance status from "atttag", and
        // the frozen date range from "wtteinfo".
        String attStatus = attFile.getString("atttag.attendstatus");
        MatchVo matchVo = new MatchVo();
        matchVo.setEmployeeId(employeeId);
        matchVo.setMatchDate(Date.from(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
        matchVo.setLocalDate(localDate);
        // The week value follows DayOfWeek numbering: "1" is Monday and "7" is Sunday.
        matchVo.setWeek(String.valueOf(localDate.getDayOfWeek().getValue()));
        matchVo.setAttFileBoId(attFile.getLong("boid"));
        matchVo.setAttFileId(attFile.getLong("id"));
        matchVo.setAttStatus(attStatus);
        matchVo.setOrgId(attFile.getLong("org.id"));
        // 根据业务数据设置被冻结的时间范围
        matchVo.setFrozenStartDate(attFile.getDate("wtteinfo.frozenstartdate"));
        matchVo.setFrozenEndDate(attFile.getDate("wtteinfo.frozenenddate"));
        return matchVo;
    }

    /*
     * Decides whether clock records can be matched for one attendance file, either on one day or over
     * a date range, and prepares the context the matching step needs. isLegalSingleMatch runs an
     * ordered chain of checks: archive lock, attendance status, discarded file, no-card mode, missing
     * mode, time zone, frozen period, missing shift and missing take-card rule. Each failing check
     * writes a description into the shared exception log vo, appends it to the task's exception list,
     * sets the detail status and returns false. When every check passes, it stores that day's shift
     * and date type, plus the take-card rules for that day and its neighbours, on the MatchVo.
     * processSingleMatch then branches on that stored shift, so it depends on a successful single-day
     * check having run first.
     */
    /*
     * 卡机匹配服务
     */

    /**
     * 校验单人单天是否可匹配，并根据当前考勤档案找当前排班和取卡规则
     * @param matchVo 考勤档案vo
     * @param exLog 门禁异常日志vo
     * @param detailVo 门禁明细Vo
     * @param taskVo 门禁任务Vo
     * @param attFile 考勤档案
     * @param date 待匹配的日期
     * @return 是否合法
     */
    private static boolean isLegalSingleMatch(MatchVo matchVo, ExLogVo exLog, MatchDetailVo detailVo, MatchTaskVo taskVo,
                                              DynamicObject attFile, LocalDate date) {
        // 人员档案锁控制，优先判断锁控制日期
        List<ArchiveControlValidateResult> results = taskVo.getArchiveControlValidateResultList().stream()
                .filter(result -> result.getValidateType() == 0)
                .filter(result -> Objects.equals(result.getAttFileBoId(), matchVo.getAttFileBoId()))
                .collect(Collectors.toList());
        // Only results of validate type 0 for this file's bo id are kept, and only the first of
        // them is examined. Example: if the lock range ends on the 10th, a match date of the 10th
        // or earlier is rejected, because the end is not before it; the 11th passes.
        if (!results.isEmpty()) {
            DateRange failDateRange = results.get(0).getFailDateRange();
            // FailDateRange不为空，说明存在锁定区域，如果生效期间存在大于等于日期的锁期间，直接返回false
            if (failDateRange != null && null != failDateRange.getEndDate()
                    && !failDateRange.getEndDate().before(WTCDateUtils.toDate(date))) {
                String msg = CardMatchKDString.outOfLock();
                exLog.setDesc(msg);
                taskVo.getExLogList().add(exLog);
                CardMatchHelper.retainArchiveControlDate(failDateRange, matchVo, taskVo);
                return false;
            }
        }
        // 判断考勤档案是否停止考勤
        if (!AttStatusEnum.ATT_NORMAL.getCode().equals(matchVo.getAttStatus())) {
            String msg = ResManager.loadKDString("人员停止考勤",
                    "CardMatchServiceImpl_5", "wtc-wtpm-business", new Object[0]);
            exLog.setDesc(matchVo.getLocalDate().toString() + msg);
            exLog.setCauseByNotAccount(true);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.NOT_ACCOUNT);
            return false;
        }
        String usableStatus = attFile.getString("usablestatus");
        // The usable status is compared case-insensitively with "-1"; any other value, including
        // null, lets the check pass.
        if (HRStringUtils.equalsIgnoreCase("-1", usableStatus)) {// 档案已废弃
            exLog.setDesc(matchVo.getLocalDate().toString() + CardMatchKDString.attFileUseDiscardTips());
            exLog.setCauseByNotAccount(true);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.NOT_ACCOUNT);
            return false;
        }
        // 如果是免打卡直接过滤掉
        if (!StringUtils.isEmpty(matchVo.getAttMode())
                && AttModeEnum.NO_CARD.getCode().equals(matchVo.getAttMode())) {
            String msg = ResManager.loadKDString("人员考勤方式为免打卡。",
                    "CardMatchServiceImpl_0", "wtc-wtpm-business", new Object[0]);
            exLog.setDesc(matchVo.getLocalDate().toString() + msg);
            exLog.setCauseByNotAccount(true);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.NOT_ACCOUNT);
            return false;
        }
        // 如果该档案考勤方式未设置，则返回false
        if (StringUtils.isEmpty(matchVo.getAttMode())) {
            String msg = ResManager.loadKDString("人员考勤方式未设置。",
                    "CardMatchServiceImpl_4", "wtc-wtpm-business", new Object[0]);
            exLog.setDesc(matchVo.getLocalDate().toString() + msg);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            return false;
        }
        // Only a null time zone id is rejected; the value itself is not checked further here.
        if (null == matchVo.getTimeZoneId()) {
            String msg = ResManager.loadKDString("考勤档案未设置时区。",
                    "CardMatchServiceImpl_1", "wtc-wtpm-business", new Object[0]);
            exLog.setDesc(matchVo.getLocalDate().toString() + msg);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            return false;
        }
        // A frozen period is a FAIL, and the helper is also given the match vo and the task, as it
        // is for a lock failure.
        if (isFrozenDate(matchVo)) {
            String msg = ResManager.loadKDString("人员考勤周期已冻结。",
                    "CardMatchServiceImpl_2", "wtc-wtpm-business", new Object[0]);
            exLog.setDesc(matchVo.getLocalDate().toString() + msg);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            CardMatchHelper.retainFrozenDate(matchVo, taskVo);
            return false;
        }
        // 如果该日没有排班，则返回false
        Optional<Shift> shiftOptional = taskVo.getDutyShift().getCurrShiftHis(matchVo.getAttFileBoId(), matchVo.getMatchDate());
        if (!shiftOptional.isPresent()) {
            String msg = ResManager.loadKDString("人员未排班", "CardMatchServiceImpl_3",
                    "wtc-wtpm-business", new Object[0]);
            exLog.setDesc(matchVo.getLocalDate().toString() + msg);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            return false;
        }
        Shift shift = shiftOptional.get();
        matchVo.setShift(shift);
        // 设置日历类型
        Optional<DutyShift> dutyShift = taskVo.getDutyShift().getDutyShift(matchVo.getAttFileBoId(), matchVo.getMatchDate());
        // The date type id is set only when a duty shift entry exists; otherwise the MatchVo keeps
        // whatever value it already had.
        dutyShift.ifPresent(value -> matchVo.setDateTypeId(value.getDateTypeModel().getId()));
        // 找当日的取卡规则
        long ruleBoId = shift.getTakeCardRule().getId();
        // 按匹配日期取当日生效的取卡规则
        List<DynamicObject> ruleList = taskVo.getRuleMap().get(ruleBoId);
        DynamicObject takeCardRuleDy = SignCardCommonService.getDyDate(ruleList, matchVo.getMatchDate(), true);
        if (null == takeCardRuleDy) {
            if(LOG.isDebugEnabled()){
                LOG.debug("cardmatch,单人[{}]单天[{}]不存在取卡规则", matchVo.getEmployeeId(), matchVo.getLocalDate());
            }
            String msg = ResManager.loadKDString("人员班次与取卡规则不一致。", "CardMatchServiceImpl_7",
                    "wtc-wtpm-business", new Object[0]);
            exLog.setDesc(matchVo.getLocalDate().toString() + msg);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            return false;
        }
        // This runs only after every check has passed, so only legal days get their rule and
        // neighbour-day context.
        setMatchVoProperties(takeCardRuleDy, matchVo, taskVo);
        return true;
    }

    /**
     * Fills today's take-card rule, then the previous and next day's shift and rule, using the
     * same rule map. A neighbour day with no shift, or with no rule version for that date, leaves
     * those fields unset without failing the match.
     */
    private static void setMatchVoProperties(DynamicObject takeCardRuleDy, MatchVo matchVo, MatchTaskVo taskVo) {
        // 设置取卡规则
        TakeCardRule rule = setTakeCardRuleProperties(takeCardRuleDy, matchVo);
        matchVo.setTakeCardRule(rule);

        // 设置前一天班次和取卡规则
        Date preDate = WTCDateUtils.getBeforeDate(matchVo.getMatchDate());
        Optional<Shift> preShiftOptional = taskVo.getDutyShift().getCurrShiftHis(matchVo.getAttFileBoId(), preDate);
        if (preShiftOptional.isPresent()) {
            Shift preShift = preShiftOptional.get();
            matchVo.setPreShift(preShift);
            // 前一天的取卡规则
            long ruleBoId = preShift.getTakeCardRule().getId();
            List<DynamicObject> ruleList = taskVo.getRuleMap().get(ruleBoId);
            DynamicObject preTakeCardRuleDy = SignCardCommonService.getDyDate(ruleList, preDate, true);
            if (null != preTakeCardRuleDy) {
                TakeCardRule preRule = setTakeCardRuleProperties(preTakeCardRuleDy, matchVo);
                matchVo.setPreTakeCardRule(preRule);
            }
        }

        // 设置后一天班次和取卡规则
        Date nextDate = WTCDateUtils.getNextDate(matchVo.getMatchDate());
        Optional<Shift> nextShiftOptional = taskVo.getDutyShift().getCurrShiftHis(matchVo.getAttFileBoId(), nextDate);
        if (nextShiftOptional.isPresent()) {
            Shift nextShift = nextShiftOptional.get();
            matchVo.setNextShift(nextShift);
            // 后一天的取卡规则
            long ruleBoId = nextShift.getTakeCardRule().getId();
            List<DynamicObject> ruleList = taskVo.getRuleMap().get(ruleBoId);
            DynamicObject nextTakeCardRuleDy = SignCardCommonService.getDyDate(ruleList, nextDate, true);
            if (null != nextTakeCardRuleDy) {
                TakeCardRule nextRule = setTakeCardRuleProperties(nextTakeCardRuleDy, matchVo);
                matchVo.setNextTakeCardRule(nextRule);
            }
        }
    }

    /**
     * Copies the flags, reference-day fields, time values and delay ranges of one rule version
     * into a new TakeCardRule, then adds one TimeSeq per entry row of wtbd_tcardruleentry.
     */
    private static TakeCardRule setTakeCardRuleProperties(DynamicObject takeCardRuleDy, MatchVo matchVo) {
        TakeCardRule takeCardRuleVo = new TakeCardRule();
        takeCardRuleVo.setId(takeCardRuleDy.getLong("boid"));
        // The config id becomes 0 when the rule has no takecardconfig reference, so the nested id
        // is read only when the reference exists.
        takeCardRuleVo.setConfigId(null != takeCardRuleDy.get("takecardconfig") ? takeCardRuleDy.getLong("takecardconfig.id") : 0L);
        takeCardRuleVo.setOffShift(takeCardRuleDy.getBoolean("isoff"));
        takeCardRuleVo.setOffShiftTaskCardMode(takeCardRuleDy.getString("offmode"));
        takeCardRuleVo.setContinueCard(takeCardRuleDy.getBoolean("iscontinuecard"));
        takeCardRuleVo.setOvertimeTakeCardMode(takeCardRuleDy.getBoolean("isotapplytakecard"));
        takeCardRuleVo.setCardShare(takeCardRuleDy.getBoolean("iscardshare"));
        takeCardRuleVo.setOffRefDayStart(takeCardRuleDy.getString("offrefdaystart"));
        takeCardRuleVo.setOffShiftStart(takeCardRuleDy.getInt("takecardstarttime"));
        takeCardRuleVo.setOffRefDayEnd(takeCardRuleDy.getString("offrefdayend"));
        takeCardRuleVo.setOffShiftEnd(takeCardRuleDy.getInt("takecardendtime"));
        takeCardRuleVo.setVaApplyTakeCard(takeCardRuleDy.getBoolean("isvaapplytakecard"));
        takeCardRuleVo.setIntersectionRule(takeCardRuleDy.getBoolean("intersectionrule"));
        takeCardRuleVo.setTpApplyTakeCard(takeCardRuleDy.getBoolean("istpapplytakecard"));
        takeCardRuleVo.setOtDelayRange(takeCardRuleDy.getInt("otdelayrange"));
        takeCardRuleVo.setVaDelayRange(takeCardRuleDy.getInt("vadelayrange"));
        takeCardRuleVo.setTpDelayRange(takeCardRuleDy.getInt("tpdelayrange"));
        takeCardRuleVo.setRestCardShare(takeCardRuleDy.getBoolean("isrestcardshare"));
        takeCardRuleVo.setInnerIntersectionRule(takeCardRuleDy.getBoolean("innerintersectionrule"));
        // Each entry row gives the start and end before and after scopes and the start and end
        // take-card settings for one time sequence.
        DynamicObjectCollection ruleEntry = takeCardRuleDy.getDynamicObjectCollection("wtbd_tcardruleentry");
        // 取卡时段
        List<TimeSeq> timeSeqList = new ArrayList<>(ruleEntry.size());
        for (DynamicObject entry : ruleEntry) {
            TimeSeq timeSeq = new TimeSeq();
            timeSeq.setTimeSeq(entry.getInt("timeseq"));
            timeSeq.setStartBeforeScope(entry.getInt("sbeforescope"));
            timeSeq.setStartAfterScope(entry.getInt("safterscope"));
            timeSeq.setStartTakeCardRule(entry.getString("stakecardrule"));
            timeSeq.setStartTakeCardSameLen(entry.getString("stakecardsamelen"));
            timeSeq.setEndBeforeScope(entry.getInt("ebeforescope"));
            timeSeq.setEndAfterScope(entry.getInt("eafterscope"));
            timeSeq.setEndTakeCardRule(entry.getString("etakecardrule"));
            timeSeq.setEndTakeCardSameLen(entry.getString("etakecardsamelen"));
            timeSeqList.add(timeSeq);
        }
        takeCardRuleVo.setTimeSeqList(timeSeqList);
        return takeCardRuleVo;
    }

    /**
     * 校验日期区间内是否可匹配
     *
     * @param attFileDy   考勤档案
     * @param matchVo     考勤档案vo
     * @param exLog       门禁异常日志vo
     * @param attFiles    考勤档案
     * @param detailVo    门禁明细Vo
     * @param taskVo      门禁任务Vo
     * @param actualDateList 待匹配的日期
     * @return 是否合法
     */
    private static boolean isLegalMatch(DynamicObject attFileDy, MatchVo matchVo, ExLogVo exLog, List<DynamicObject> attFiles,
                                        MatchDetailVo detailVo, MatchTaskVo taskVo, List<LocalDate> actualDateList) {
        // The first and last elements are used as the range bounds in the messages, so the list is
        // expected to be in date order; an empty list makes get(0) throw.
        String start = actualDateList.get(0).toString();
        String end = actualDateList.get(actualDateList.size() - 1).toString();
        //如果该档案考勤方式未设置，则返回false
        if (null == taskVo.getAttModeMap().get(matchVo.getAttFileBoId())) {
            String msg = ResManager.loadKDString("人员考勤方式未设置。",
                    "CardMatchServiceImpl_4", "wtc-wtpm-business", new Object[0]);
            exLog.setDesc(start + "~" + end + msg);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            return false;
        }
        //判断是否停止考勤
        if (!AttStatusEnum.ATT_NORMAL.getCode().equals(matchVo.getAttStatus()) && attFiles.size() == 1) {
            String msg = ResManager.loadKDString("人员停止考勤",
                    "CardMatchServiceImpl_5", "wtc-wtpm-business", new Object[0]);
            exLog.setDesc(start + "~" + end + msg);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.NOT_ACCOUNT);
            detailVo.setAllNotAccount(true);
            return false;
        }
        return true;
    }

    /**
     * Uses the off-shift path only when the stored shift is an off shift with getOffNonPlan true;
     * every other case, including an off shift without that flag, goes through the not-off path. A
     * false result adds the file bo id and employee id to the summary's failure sets.
     */
    private static void processSingleMatch(MatchTaskVo taskVo, MatchVo matchVo, ExLogVo exLog,
                                           MatchDetailVo detailVo, TaskSummaryVo summary) {
        try {
            boolean matched;
            boolean isOff = matchVo.getShift().isOff();
            if (isOff && matchVo.getShift().getOffNonPlan()){
                matched = processOffShift(taskVo, matchVo);
            }else {
                matched = processNotOffShift(taskVo, matchVo, exLog, detailVo, summary);
            }

            if (!matched){
                summary.getFailAttFileBoIds().add(matchVo.getAttFileBoId());
                summary.getFailEmployeeIds().add(matchVo.getEmployeeId());
            }
        } catch (Exception exception) {
            exLog.setDesc(ResManager.loadKDString("系统原因中断，网络异常。", "CardMatchServiceImpl_6",
                    "wtc-wtpm-business", new Object[0]));
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            taskVo.getDetailList().add(detailVo);
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
        }
    }

    /*
     * Builds card-matching results for one employee on one off shift. It computes a UTC punch window
     * from the take-card rule's off-shift offsets. That window is narrowed by the next day's first
     * must-sign point and by neighbouring shifts' must-sign points, and the punches inside it are then
     * filtered. In once-card mode a single card is saved. In many-card mode exactly two entries
     * (start, end) are built, each filled in priority order: point-tag log, then the locked on-card,
     * then a rule search. The results are written into the task's shared multi-card set and its
     * per-employee workStartMap/workEndMap.
     */

    /**
     * Every path returns true, including attendance modes that are neither once-card nor
     * many-card, which produce nothing. The window starts as the current day's rule range and can
     * only shrink in the steps below, never widen.
     */
    private static boolean processOffShift(MatchTaskVo taskVo, MatchVo matchVo) {
        OffRangeVo offRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.CURRENT_DAY.refDay, matchVo, taskVo);
        // 获取次日人员的排班,查看次日必刷是否找到
        Date nextDate = WTCDateUtils.getCustomDate(matchVo.getMatchDate(), 1);
        // The next day's shift is consulted only when it exists and getOffNonPlan is false;
        // otherwise the current-day range is kept as is.
        Optional<Shift> nextShiftOptional = taskVo.getDutyShift().getCurrShiftHis(matchVo.getAttFileBoId(), nextDate);
        if (nextShiftOptional.isPresent() && !nextShiftOptional.get().getOffNonPlan()) {
            Shift nextShift = nextShiftOptional.get();
            // 如果找到,重新生成规则区间
            long ruleBoId = nextShift.getTakeCardRule().getId();
            // The rule history list is keyed by the next shift's rule id. If no version is
            // effective on nextDate, getDyDate yields null and the range stays unchanged.
            List<DynamicObject> ruleList = taskVo.getRuleMap().get(ruleBoId);
            // 根据班次配置的规则,取出次日生效的规则
            DynamicObject nextTakeCardRuleDy = SignCardCommonService.getDyDate(ruleList, nextDate, true);
            // 给nextTakeCardRule属性赋值
            if (null != nextTakeCardRuleDy) {
                TakeCardRule nextRule = setTakeCardRuleProperties(nextTakeCardRuleDy, matchVo);
                //取出下一日班次的必刷信息,取第一个必刷点
                List<MustSignInfoVo> shiftMustSignList = CardMatchHelper.getShiftMustSignList(nextShift.getShiftDetailList(),
                        nextRule.getTimeSeqList(), WTCDateUtils.toLocalDate(nextDate));
                if (HRCollUtil.isNotEmpty(shiftMustSignList)) {
                    MustSignInfoVo infoVo = shiftMustSignList.get(0);
                    //获取时区差
                    TimeZoneVo timeZoneVo = getTimeDiff(taskVo, WTCDateUtils.toLocalDate(nextDate), matchVo);
                    //转utc 时间,
                    if (null != infoVo && null != timeZoneVo) {
                        // The local must-sign time becomes UTC by subtracting the zone difference
                        // in hours, e.g. 09:00 local with timeDiff 8 gives 01:00 UTC. Both infoVo
                        // and timeZoneVo must be non-null or the range is left alone.
                        infoVo.setAbsoluteSignUtc(infoVo.getAbsoluteSign().minusHours(timeZoneVo.getTimeDiff()));
                        //重新设置结束区间
                        if (infoVo.getAbsoluteSignUtc().isBefore(offRangeVo.getRangeEnd())) {
                            offRangeVo.setRangeEnd(infoVo.getAbsoluteSignUtc());
                        }
                    }
                }
            }
        }
        //生成帮助计算的班次vo
        ShiftVo shiftVo = generateOffShiftVo(taskVo, matchVo, offRangeVo);
        //前一班次最后必刷晚于区间开始时,以其作为区间开始
        if (null != shiftVo.getPreMustSignLast() && shiftVo.getPreMustSignLast().isAfter(offRangeVo.getRangeStart())) {
            // mustSignFirst is moved together with the range start, so the later first/last card
            // searches share the same lower bound.
            offRangeVo.setRangeStart(shiftVo.getPreMustSignLast());
            shiftVo.setMustSignFirst(shiftVo.getPreMustSignLast());
        }
        // This mirrors the start check: a following shift's first must-sign earlier than the range
        // end caps both the range and mustSignLast.
        if (null != shiftVo.getNextMustSignFirst() && shiftVo.getNextMustSignFirst().isBefore(offRangeVo.getRangeEnd())) {
            offRangeVo.setRangeEnd(shiftVo.getNextMustSignFirst());
            shiftVo.setMustSignLast(shiftVo.getNextMustSignFirst());
        }
        // Both bounds are inclusive and punches without a UTC point are dropped. When the match
        // has no punch list at all, a null list is passed on rather than an empty one.
        List<SignCard> signCardList = (null != matchVo.getAllSignCards() ?
                matchVo.getAllSignCards().stream().filter(signCard -> (null != signCard.getSignPointUtc()
                        && signCard.getSignPointUtc().compareTo(offRangeVo.getRangeStart()) >= 0
                        && signCard.getSignPointUtc().compareTo(offRangeVo.getRangeEnd()) <= 0)).collect(Collectors.toList()) : null);
        if (AttModeEnum.ONES_CARD.getCode().equals(matchVo.getAttMode())) {
            //一次刷卡
            SignCard signCard = CardMatchHelper.getOffShiftOnceSignCard(matchVo, offRangeVo.getRangeStart(),
                    offRangeVo.getRangeEnd(), shiftVo, signCardList);
            // The single card chosen within the window is persisted through the shared task state.
            CardMatchHelper.saveOnceCard(taskVo, true, signCard, matchVo);
            return true;
        } else if (AttModeEnum.MANY_CARD.getCode().equals(matchVo.getAttMode())) {
            // 初始化多接刷卡
            MultiCard multiCard = CardMatchHelper.initOffMultiCard(matchVo);
            // 生成多次刷卡明细
            List<MultiCardEntry> entryList = setMultiCardEntryForOffShift(taskVo, matchVo, signCardList, shiftVo, offRangeVo);
            multiCard.setEntryList(entryList);
            // The entries are finished before the card is added to the task-wide set, so readers
            // of the set see both entries.
            taskVo.getMultiCardSet().add(multiCard);
            return true;
        }
        return true;
    }

    /**
     * Always produces exactly two entries: index 0 is the work start, index 1 the work end.
     * firstDateTime carries the start entry's UTC point, or a fallback, into the end search so the
     * end card can be chosen relative to it.
     */
    private static List<MultiCardEntry> setMultiCardEntryForOffShift(MatchTaskVo taskVo, MatchVo matchVo, List<SignCard> signCardList, ShiftVo shiftVo, OffRangeVo offRangeVo) {
        List<MultiCardEntry> entryList = new ArrayList<>(2);
        LocalDateTime firstDateTime = null;
        for (int index = 0; index <= 1; index++) {
            MultiCardEntry multiEntry = new MultiCardEntry();
            multiEntry.setEmployeeId(matchVo.getEmployeeId());
            multiEntry.setMatchDate(matchVo.getLocalDate());
            boolean first = index == 0;
            // 先取标签回填的卡点
            fillMultiEntryForPointTag(taskVo, matchVo, multiEntry, first, shiftVo);
            // 再取已锁定的上班卡
            fillMultiEntryForIntersectionOffShift(taskVo, matchVo, multiEntry, first, shiftVo);
            // A point already filled by a tag or a locked card skips the rule search for this
            // entry.
            if (null != multiEntry.getMultiPointUtc()) {
                firstDateTime = multiEntry.getMultiPointUtc();
            } else {
                //新查询规则区间卡,并从新做值
                SignCard signCard = getOffShiftSignCard(matchVo, first, signCardList, firstDateTime, shiftVo, offRangeVo, taskVo);
                if (first && null != signCard) {
                    firstDateTime = signCard.getSignPointUtc();
                }
                // 第一次打卡未取到时,使用前一班次最后的必刷时间
                if (first && null == signCard) {
                    // When no start card is found, the previous shift's last sign point stands in
                    // as the lower reference for choosing the end card.
                    firstDateTime = CardMatchHelper.getPreShiftLastSignPoint(shiftVo);
                }
                //打卡结果塞进明细
                if (null != signCard) {
                    fillMultiEntryForSignCard(signCard, multiEntry, matchVo, taskVo, first);
                }
            }
            entryList.add(multiEntry);
        }
        // These maps are written after the loop and overwrite the values fillMultiEntryForSignCard
        // stored. If an entry has no point, null is stored for the date, and HashMap accepts it.
        Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap().get(matchVo.getEmployeeId());
        if (null == workStartMap) {
            workStartMap = new HashMap<>(16);
        }
        // get(0) and get(size - 1) are always the start and end entries, because the loop adds
        // exactly two.
        workStartMap.put(matchVo.getLocalDate(), entryList.get(0).getMultiPointUtc());
        taskVo.getWorkStartMap().put(matchVo.getEmployeeId(), workStartMap);
        Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap().get(matchVo.getEmployeeId());
        if (null == workEndMap) {
            workEndMap = new HashMap<>(16);
        }
        workEndMap.put(matchVo.getLocalDate(), entryList.get(entryList.size() - 1).getMultiPointUtc());
        taskVo.getWorkEndMap().put(matchVo.getEmployeeId(), workEndMap);
        return entryList;
    }

    /**
     * 用当日已锁定的上班卡填充第一条明细
     */
    private static void fillMultiEntryForIntersectionOffShift(MatchTaskVo taskVo, MatchVo matchVo, MultiCardEntry multiEntry, boolean first, ShiftVo shiftVo) {
        // 已有有效卡点时不再处理
        if (null != multiEntry.getEffectivePoint()) {
            return;
        }
        // Only the start entry can take the locked on-card; the end entry is left for later steps.
        if (first) {
            // 取当日锁定的上班卡
            Map<LocalDate, SignCard> onSignCard = taskVo.getOnSignMap().get(matchVo.getEmployeeId());
            if (null == onSignCard || null == onSignCard.get(matchVo.getLocalDate())) {
                return;
            }
            SignCard signCard = onSignCard.get(matchVo.getLocalDate());
            // 前一班次无最后必刷,或卡点不早于前一班次最后必刷时填充
            if (null == shiftVo.getPreMustSignLast() || !signCard.getSignPointUtc().isBefore(shiftVo.getPreMustSignLast())) {
                // A card exactly at the previous shift's last must-sign still qualifies, since the
                // check is "not before". A card one second earlier is skipped, leaving the entry
                // for the rule search.
                fillMultiCard(signCard, multiEntry, matchVo);
            }
        }
    }

    /**
     * Copies the card's point, zone, source, device and business fields into the entry. The point
     * tag is derived from the UTC point, the match date and the zone difference. signCardId is set
     * only for cards with an id, so a card without one keeps the entry's existing id. Start or end
     * in the task maps is chosen by the first flag.
     */
    private static void fillMultiEntryForSignCard(SignCard signCard, MultiCardEntry entry, MatchVo matchVo, MatchTaskVo taskVo, boolean first) {
        entry.setEffectivePoint(signCard.getSignPoint());
        entry.setMultiPointUtc(signCard.getSignPointUtc());
        entry.setTimeZoneId(signCard.getTimeZoneId());
        entry.setSourceId(signCard.getSource());
        entry.setDeviceId(signCard.getDeviceId());
        entry.setAccessTag(signCard.getAccessTag());
        entry.setPresetBiz1(signCard.getPresetBiz1());
        entry.setPresetBiz2(signCard.getPresetBiz2());
        String pointTag = CardMatchHelper.getPointTag(signCard.getSignPointUtc(), matchVo.getLocalDate(), matchVo.getTimeDiff());
        entry.setPointTag(pointTag);
        if (signCard.getId() != null) {
            entry.setSignCardId(signCard.getId());
        }
        entry.setApplyReasonId(signCard.getApplyReasonId());
        if (first) {
            Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap().get(matchVo.getEmployeeId());
            if (null == workStartMap) {
                workStartMap = new HashMap<>(16);
            }
            workStartMap.put(matchVo.getLocalDate(), signCard.getSignPointUtc());
            taskVo.getWorkStartMap().put(matchVo.getEmployeeId(), workStartMap);
        } else {
            Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap().get(matchVo.getEmployeeId());
            if (null == workEndMap) {
                workEndMap = new HashMap<>(16);
            }
            workEndMap.put(matchVo.getLocalDate(), signCard.getSignPointUtc());
            taskVo.getWorkEndMap().put(matchVo.getEmployeeId(), workEndMap);
        }
    }

    private static void fillMultiEntryForPointTag(MatchTaskVo taskVo, MatchVo matchVo, MultiCardEntry
            multiEntry, boolean first, ShiftVo shiftVo) {

        // The lookup goes employee to date to tag key. A missing level at any step leaves the
        // entry untouched for the later fill steps.
        Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getEmployeeId());
        if (null != tagMap) {
            Map<String, PointTagLog> map = tagMap.get(matchVo.getLocalDate());
            if (null != map) {
                // The card-share flag of the current rule is passed through, so manual start/end
                // fills can treat shared cards differently.
                boolean shiftShare = false;
                if (null != matchVo.getTakeCardRule() && matchVo.getTakeCardRule().isCardShare()) {
                    shiftShare = true;
                }
                // The "start" tag fills only the first entry and the "end" tag only the second, so
                // one call never fills both.
                PointTagLog start = map.get("start");
                if (null != start && first) {
                    fillMultiCardManualStart(multiEntry, shiftVo, start, shiftShare);
                }
                PointTagLog end = map.get("end");
                if (null != end && !first) {
                    fillMultiCardManualEnd(multiEntry, shiftVo, end, shiftShare);
                }
            }
        }

    }

    private static SignCard getOffShiftSignCard(MatchVo matchVo, boolean first, List<SignCard> signCardList, LocalDateTime firstDateTime, ShiftVo shiftVo, OffRangeVo offRangeVo, MatchTaskVo taskVo) {
        // A null or empty punch list yields no card, and the caller then keeps the entry empty (or
        // uses the fallback start).
        if (CollectionUtils.isEmpty(signCardList)) {
            return null;
        }
        SignCard signCard;
        if (first) {
            // An intersection card is preferred: position 0 for the start and 1 for the end. A
            // plain rule search over the window runs only when none is found, and the end search
            // also uses firstDateTime.
            signCard = getOffSignCardByIntersection(signCardList, matchVo, taskVo, 0, firstDateTime, shiftVo);
            if (null == signCard) {
                signCard = CardMatchHelper.getOffShiftFirstSignCard(offRangeVo, shiftVo, matchVo, signCardList);
            }
        } else {
            signCard = getOffSignCardByIntersection(signCardList, matchVo, taskVo, 1, firstDateTime, shiftVo);
            if (null == signCard) {
                signCard = CardMatchHelper.getOffShiftLastSignCard(offRangeVo, shiftVo, matchVo, signCardList,
                        firstDateTime);
            }
        }
        return signCard;
    }

    /**
     * 获取指定规则段（取卡规则）开始结束时间
     *
     * @param refDay 取卡规则日期范围
     */
    private static OffRangeVo genOffRangeVo(String refDay, MatchVo matchVo, MatchTaskVo taskVo) {
        TakeCardRule takeCardRule = matchVo.getTakeCardRule();
        LocalDate localDate = matchVo.getLocalDate();
        int timeDiff = matchVo.getTimeDiff();
        // refDay selects whose rule, date and zone difference are used. Any value other than
        // previous or next day keeps the current day's values.
        if (HRStringUtils.equals(TakeCardRuleRefDayEnum.PREVIOUS_DAY.refDay, refDay)) {
            takeCardRule = matchVo.getPreTakeCardRule();
            localDate = matchVo.getLocalDate().minusDays(1);
            timeDiff = matchVo.getPreTimeDiff();
        } else if (HRStringUtils.equals(TakeCardRuleRefDayEnum.NEXT_DAY.refDay, refDay)) {
            takeCardRule = matchVo.getNextTakeCardRule();
            localDate = matchVo.getLocalDate().plusDays(1);
            timeDiff = matchVo.getNextTimeDiff();
        }
        // The offsets are seconds from midnight of localDate, as the plusSeconds calls below show.
        int start = takeCardRule.getOffShiftStart();
        int end = takeCardRule.getOffShiftEnd();
        // 开始参照前一天时，重算start时间
        if (HRStringUtils.equals(TakeCardRuleRefDayEnum.PREVIOUS_DAY.refDay, takeCardRule.getOffRefDayStart())) {
            // With the default end constant D, a start of S referring to the previous day becomes
            // S − D, a negative offset. For example, S = D − 7200 gives −7200, two hours before
            // midnight of localDate.
            start = -(CardRuleConstants.TAKE_CARD_END_TIME_DEFAULT.intValue() - start);
        }
        // 重算end时间
        if (HRStringUtils.equals(TakeCardRuleRefDayEnum.NEXT_DAY.refDay, takeCardRule.getOffRefDayEnd())) {
            // An end referring to the next day is pushed past the default end constant D, e.g. an
            // end of 3600 becomes D + 3600.
            end = CardRuleConstants.TAKE_CARD_END_TIME_DEFAULT.intValue() + end;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("cardmatch,off shift rangeStart：{},rangeEnd：{}", start, end);
        }
        LocalDateTime startDateTime = localDate.atStartOfDay().plusSeconds(start);
        // The local bounds become UTC by subtracting the zone hours. For example, a start offset
        // of −7200 on day X with timeDiff 8 is 22:00 on day X−1 local, which is 14:00 on day X−1
        // UTC.
        LocalDateTime startUtc = startDateTime.minusHours(timeDiff);
        LocalDateTime endDateTime = localDate.atStartOfDay().plusSeconds(end);
        LocalDateTime endUtc = endDateTime.minusHours(timeDiff);
        OffRangeVo offRangeVo = new OffRangeVo();
        offRangeVo.setRangeStart(startUtc);
        offRangeVo.setRangeEnd(endUtc);
        return offRangeVo;
    }

    /*
     * Matches one employee's clock cards against one attendance day. processNotOffShift builds the
     * day's must-sign points from the shift and take-card rule, and fails the day when there is no
     * rule or no points. It then finds boundary points from the previous and next day, stamps each
     * point with UTC and time-zone data, and widens the points' take ranges from va bills and then tp
     * bills. Finally it selects the cards inside the search window and passes them to multi-card or
     * once-card handling. The bill passes change MustSignInfoVo scopes in place, so the tp pass works
     * on scopes the va pass may already have changed. Failures go to the task's exception log and the
     * summary's fail sets.
     */
    /*
     * description:考勤档案考勤日匹配任务
     */

    /**
     * 处理未下班
     */
    private static boolean processNotOffShift(MatchTaskVo taskVo, MatchVo matchVo,
                                              ExLogVo exLog, MatchDetailVo detailVo, TaskSummaryVo summary) {
        // Loaded once and shared by both failure exits below, where the local date is prefixed to
        // it.
        String msg = ResManager.loadKDString("人员班次与取卡规则不一致。", "CardMatchServiceImpl_7", "wtc-wtpm-business",
            new Object[0]);
        // A missing rule fails the whole day: an exception log entry is added, the attendance file
        // and employee go into the summary fail sets, the detail is marked FAIL, and false tells
        // the caller nothing was matched.
        if (null == matchVo.getShift().getTakeCardRule()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("cardmatch,单人[{}]单天[{}]不存在取卡规则", matchVo.getEmployeeId(), matchVo.getLocalDate());
            }
            exLog.setDesc(matchVo.getLocalDate().toString() + msg);
            taskVo.getExLogList().add(exLog);
            summary.getFailAttFileBoIds().add(matchVo.getAttFileBoId());
            summary.getFailEmployeeIds().add(matchVo.getEmployeeId());
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            return false;
        }
        // These time sequences come from the matchVo's own rule and are reused later for the card
        // search window bounds.
        List<TimeSeq> timeSeqList = matchVo.getTakeCardRule().getTimeSeqList();
        /*1. 定取卡时间*/
        List<MustSignInfoVo> shiftMustSignList = CardMatchHelper.getShiftMustSignList(matchVo.getShift().getShiftDetailList(), timeSeqList,
            matchVo.getLocalDate());
        // Same failure path as a missing rule when the shift and rule produce no must-sign points.
        if (CollectionUtils.isEmpty(shiftMustSignList)) {
            exLog.setDesc(matchVo.getLocalDate().toString() + msg);
            taskVo.getExLogList().add(exLog);
            summary.getFailAttFileBoIds().add(matchVo.getAttFileBoId());
            summary.getFailEmployeeIds().add(matchVo.getEmployeeId());
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            return false;
        }

        // 前一天班次最晚的下班卡点
        MustSignInfoVo preShiftLatestEndTimeMustSign = null;
        // 获取前一天的取卡规则
        TakeCardRule preTakeCardRule = matchVo.getPreTakeCardRule();
        // The previous day's points are built with the date minus one so their absolute times fall
        // on that day. Only sign-off points count and the latest one wins, giving the lower
        // boundary for today's first point in the tp pass. This is skipped when the previous day
        // is off-non-plan or has no rule.
        Shift preShift = matchVo.getPreShift();
        if (preShift != null && !preShift.getOffNonPlan() && preTakeCardRule != null) {
            List<TimeSeq> preTimeSeqList = preTakeCardRule.getTimeSeqList();
            List<MustSignInfoVo> preShiftMustSignList = CardMatchHelper
                .getShiftMustSignList(preShift.getShiftDetailList(), preTimeSeqList, matchVo.getLocalDate().minusDays(1));
            if (WTCCollections.isNotEmpty(preShiftMustSignList)) {
                preShiftLatestEndTimeMustSign = preShiftMustSignList.stream().filter(mustSign -> !mustSign.getSignOn())
                    .max(Comparator.comparing(MustSignInfoVo::getAbsoluteSign)).orElse(null);
            }

        }
        // 前一天不排班时，以当天0点作为前一个下班卡点
        if (preShiftLatestEndTimeMustSign == null && preShift != null && preShift.getOffNonPlan()) {
            // The previous day is off-non-plan, so midnight at the start of today stands in as its
            // last sign-off. For day D the boundary is D 00:00.
            preShiftLatestEndTimeMustSign = new MustSignInfoVo();
            preShiftLatestEndTimeMustSign.setSignOn(false);
            preShiftLatestEndTimeMustSign.setAbsoluteSign(matchVo.getLocalDate().atStartOfDay());
        }

        // Stays null when the next day has a plan but yields no sign-on point; the tp pass then
        // treats the last point's far side as open.
        MustSignInfoVo nextShiftEarliestStartTimeMustSign = null;
        // 获取后一天的班次
        Shift nextShift = matchVo.getNextShift();
        // 后一天的取卡规则
        TakeCardRule nextTakeCardRule = matchVo.getNextTakeCardRule();
        // Mirrors the previous-day logic with the date plus one, keeping only sign-on points and
        // taking the earliest as the upper boundary for today's last point.
        if (nextShift != null && !nextShift.getOffNonPlan() && nextTakeCardRule != null) {
            List<TimeSeq> nextTimeSeqList = nextTakeCardRule.getTimeSeqList();
            List<MustSignInfoVo> nextShiftMustSignList = CardMatchHelper
                .getShiftMustSignList(nextShift.getShiftDetailList(), nextTimeSeqList, matchVo.getLocalDate().plusDays(1));
            if (WTCCollections.isNotEmpty(nextShiftMustSignList)) {
                nextShiftEarliestStartTimeMustSign = nextShiftMustSignList.stream().filter(MustSignInfoVo::getSignOn)
                    .min(Comparator.comparing(MustSignInfoVo::getAbsoluteSign)).orElse(null);
            }
        }
        // 后一天不排班时，以当日跨天的最后一个下班卡点或次日0点作为后一个上班卡点
        if (nextShiftEarliestStartTimeMustSign == null && nextShift != null && nextShift.getOffNonPlan()) {
            // The synthetic point is a sign-on so it plays the role of the next day's first
            // clock-in.
            nextShiftEarliestStartTimeMustSign = new MustSignInfoVo();
            nextShiftEarliestStartTimeMustSign.setSignOn(true);
            // 当日班次中最后一次下班卡的时间
            MustSignInfoVo latestOffDuty = shiftMustSignList.stream().filter(m -> !m.getSignOn())
                .max(Comparator.comparing(MustSignInfoVo::getAbsoluteSign)).orElse(null);
            // 有下班卡且下班卡为跨天卡
            if (null != latestOffDuty
                && latestOffDuty.getAbsoluteSign().toLocalDate().isAfter(matchVo.getLocalDate())) {
                // Today's last sign-off falls after today, so it is used as the boundary. For
                // example, a 22:00–06:00 shift on day D has its latest sign-off at D+1 06:00, and
                // the boundary becomes D+1 06:00 rather than D+1 00:00.
                nextShiftEarliestStartTimeMustSign.setAbsoluteSign(latestOffDuty.getAbsoluteSign());
            } else {
                // No overnight sign-off, so midnight at the start of the next day is used.
                nextShiftEarliestStartTimeMustSign.setAbsoluteSign(matchVo.getLocalDate().plusDays(1).atStartOfDay());
            }
        }

        // timeDiff is in hours and is subtracted. For example, an absolute point of 09:00 with
        // timeDiff 8 gives a UTC point of 01:00.
        for (MustSignInfoVo info : shiftMustSignList) {
            /*2.标准时区and时区差*/
            info.setAbsoluteSignUtc(info.getAbsoluteSign().minusHours(matchVo.getTimeDiff()));
            info.setTimeDiff(matchVo.getTimeDiff());
            info.setTimeZoneId(matchVo.getTimeZoneId());
        }
        /*3. va单据调整取卡范围*/
        processTakeRangeForVaBill(shiftMustSignList, matchVo, taskVo);
        /*tp单据调整取卡范围*/
        processTakeRangeForTpBill(shiftMustSignList, matchVo, taskVo, preShiftLatestEndTimeMustSign,
            nextShiftEarliestStartTimeMustSign);

        // Stored only after both bill passes, so later steps and shiftVo see the widened ranges.
        matchVo.setShiftMustSignList(shiftMustSignList);
        /*生成班次vo*/
        ShiftVo shiftVo = generateShiftVo(taskVo, shiftMustSignList, matchVo);

        /*获取打卡信息*/
        LocalDateTime beginTime = getSearchCardBeginPoint(matchVo, timeSeqList, shiftVo, matchVo.getShift(), shiftMustSignList);
        // Cards are kept when their UTC point lies between the begin and end points, both ends
        // inclusive.
        LocalDateTime endTime = getSearchCardEndPoint(matchVo, timeSeqList, shiftVo, matchVo.getShift(), shiftMustSignList);
        // When the matchVo has no card list at all, signCardList stays null rather than empty and
        // is passed on as null. Cards with no UTC point are always dropped.
        List<SignCard> signCardList = null != matchVo.getAllSignCards()
            ? matchVo.getAllSignCards().stream().filter(signCard -> null != signCard.getSignPointUtc()
                && signCard.getSignPointUtc().compareTo(beginTime) >= 0
                && signCard.getSignPointUtc().compareTo(endTime) <= 0)
                .collect(Collectors.toList())
            : null;
        // Reports a size of 0 when the list is null, so the log cannot throw.
        if (LOG.isDebugEnabled()) {
            LOG.debug("cardmatch,beginTime[{}],endTime[{}],signcardsize={}", beginTime, endTime,
                null != signCardList ? signCardList.size() : 0);
        }
        // Only the two listed modes are handled. Any other mode matches nothing but still returns
        // true.
        if (AttModeEnum.MANY_CARD.getCode().equals(matchVo.getAttMode())) {
            /*4. 多次卡*/
            processMultiCard(taskVo, matchVo, signCardList, shiftVo);
        } else if (AttModeEnum.ONES_CARD.getCode().equals(matchVo.getAttMode())) {
            /*5. 单次卡*/
            processOnceCard(taskVo, matchVo, signCardList, shiftVo);
        }
        // True only means the day had a rule and points and was dispatched; it does not mean cards
        // were found.
        return true;
    }

    /**
     * Runs only when the rule enables tp take-card and this attendance file has tp bills. For each
     * point it gathers every valid-time entry whose interval contains the point. The earliest
     * start and latest end of those entries form one span. On each side where the neighbouring
     * point lies outside that span, the point's scope is widened to reach the span edge.
     */
    private static void processTakeRangeForTpBill(List<MustSignInfoVo> shiftMustSignList, MatchVo matchVo,
                                                  MatchTaskVo taskVo, MustSignInfoVo preShiftLatestEndTimeMustSign, MustSignInfoVo nextShiftEarliestStartTimeMustSign) {
        // Bills are keyed by attendance file; a null lookup means there are no bills.
        List<TpBillWithTimeVo> tpBills = taskVo.getTpBillMap().get(matchVo.getAttFileBoId());
        if (matchVo.getTakeCardRule().isTpApplyTakeCard() && !CollectionUtils.isEmpty(shiftMustSignList)) {
            if (tpBills == null || tpBills.size() == 0) {
                return;
            }
            TakeCardRule takeCardRule = matchVo.getTakeCardRule();
            for (MustSignInfoVo mustSign : shiftMustSignList) {
                // The position is needed to find the neighbouring points in the list.
                int index = shiftMustSignList.indexOf(mustSign);
                // A new list for each point, so entries found for one point never affect another.
                List<TpEntryValidTimeVo> containAbsoluteSignList = new ArrayList<>(1);
                for (TpBillWithTimeVo timeVo : tpBills) {
                    List<TpBillEntryEntityValidVo> entryEntities = timeVo.getEntryEntities();
                    if (CollectionUtils.isEmpty(entryEntities)) {
                        continue;
                    }
                    for (TpBillEntryEntityValidVo entityValidVo : entryEntities) {
                        List<TpEntryValidTimeVo> validTimeVoList = entityValidVo.getVaEntryValidTimeVoList();
                        if (CollectionUtils.isEmpty(validTimeVoList)) {
                            continue;
                        }
                        // filterTpEntryValidTimeVo appends matching entries to
                        // containAbsoluteSignList rather than returning them, accumulating across
                        // all bills and entries.
                        filterTpEntryValidTimeVo(validTimeVoList, WTCDateUtils.toDate(mustSign.getAbsoluteSign()),
                            containAbsoluteSignList);
                    }
                }
                // No tp time covers this point, so its scopes are left as they are.
                if (CollectionUtils.isEmpty(containAbsoluteSignList)) {
                    continue;
                }

                List<Date> startList = containAbsoluteSignList.stream().map(TpEntryValidTimeVo::getStartDateTime)
                    .collect(Collectors.toList());
                List<Date> endList =
                    containAbsoluteSignList.stream().map(TpEntryValidTimeVo::getEndDateTime).collect(Collectors.toList());

                // Start and end may come from different entries. For example, entries 08:00–10:00
                // and 09:00–12:00 that both contain 09:30 give a span of 08:00–12:00.
                Date earliestStartDate = WTCDateUtils.getMinDate(startList.toArray(new Date[0]));
                Date latestEndDate = WTCDateUtils.getMaxDate(endList.toArray(new Date[0]));
                // getEleFromList yields an empty value when the index is outside the list, so the
                // neighbour becomes null.
                if (earliestStartDate != null && latestEndDate != null) {
                    // 当前卡点的前一个卡点
                    MustSignInfoVo preMustSign =
                        WTCCollectionIndexUtil.getEleFromList(shiftMustSignList, index - 1).isPresent()
                            ? WTCCollectionIndexUtil.getEleFromList(shiftMustSignList, index - 1).get()
                            : null;
                    // 当前卡点的后一个卡点
                    MustSignInfoVo nextMustSign =
                        WTCCollectionIndexUtil.getEleFromList(shiftMustSignList, index + 1).isPresent()
                            ? WTCCollectionIndexUtil.getEleFromList(shiftMustSignList, index + 1).get()
                            : null;

                    // The first point uses the previous day's boundary and the last point uses the
                    // next day's boundary. Either may be null, which counts as outside the span
                    // and so widens that side.
                    if (index == 0) {
                        preMustSign = preShiftLatestEndTimeMustSign;
                    }
                    if (index == shiftMustSignList.size() - 1) {
                        nextMustSign = nextShiftEarliestStartTimeMustSign;
                    }
                    // 前一卡点是否在单据时间段内
                    boolean preMustSignBetweenStartAndEndTime =
                        isMustSignBetweenStartAndEndDate(preMustSign, earliestStartDate, latestEndDate);
                    // 后一卡点是否在单据时间段内
                    boolean nextMustSignBetweenStartAndEndTime =
                        isMustSignBetweenStartAndEndDate(nextMustSign, earliestStartDate, latestEndDate);

                    // 设置了公差时间
                    boolean isSetTpDelayRange = takeCardRule != null && takeCardRule.isTpApplyTakeCard()
                        && takeCardRule.getTpDelayRange() != null && takeCardRule.getTpDelayRange() > 0;
                    // 向前调整
                    if (!preMustSignBetweenStartAndEndTime) {
                        // Whole minutes from the span start to the point, truncated. For example,
                        // a point at 09:00 with a span starting at 07:30 gives 90. With a tp delay
                        // of 10 the before-scope becomes 100, replacing the old value; without a
                        // delay, 90 is added to the existing scope.
                        Date mustSignTime = WTCDateUtils.toDate(mustSign.getAbsoluteSign());
                        long diffLong = mustSignTime.getTime() - earliestStartDate.getTime();
                        int diffInt = (int)(diffLong / (60 * 1000));
                        // 上卡点，往前调整
                        if (mustSign.getSignOn()) {
                            // Sign-on points change the s-scopes and sign-off points change the
                            // e-scopes. With a delay set, the old scope is discarded instead of
                            // added to.
                            if (isSetTpDelayRange) {
                                mustSign.setsBeforeScope(diffInt + takeCardRule.getTpDelayRange());
                            } else {
                                mustSign.setsBeforeScope(mustSign.getsBeforeScope() + diffInt);
                            }
                        }
                        // 下卡点，向前调整
                        else {
                            if (isSetTpDelayRange) {
                                mustSign.seteBeforeScope(diffInt + takeCardRule.getTpDelayRange());
                            } else {
                                mustSign.seteBeforeScope(mustSign.geteBeforeScope() + diffInt);
                            }
                        }
                    }
                    // 向后调整
                    if (!nextMustSignBetweenStartAndEndTime) {
                        // Whole minutes from the point to the span end. For example, a point at
                        // 18:00 with a span ending at 20:15 gives 135, which becomes the
                        // after-scope of 135 plus the delay, or is added to the current
                        // after-scope.
                        Date mustSignTime = WTCDateUtils.toDate(mustSign.getAbsoluteSign());
                        long diffLong = latestEndDate.getTime() - mustSignTime.getTime();
                        int diffInt = (int)(diffLong / (60 * 1000));
                        // 上卡点，往后调整
                        if (mustSign.getSignOn()) {
                            if (isSetTpDelayRange) {
                                mustSign.setsAfterScope(diffInt + takeCardRule.getTpDelayRange());
                            } else {
                                mustSign.setsAfterScope(mustSign.getsAfterScope() + diffInt);
                            }
                        }
                        // 下卡点，向后调整
                        else {
                            if (isSetTpDelayRange) {
                                // The sum is the same as on the sign-on branch; only the e-scope
                                // field differs.
                                mustSign.seteAfterScope(takeCardRule.getTpDelayRange() + diffInt);
                            } else {
                                mustSign.seteAfterScope(mustSign.geteAfterScope() + diffInt);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Null for the point or either bound always gives false. The bounds are cut to the minute but
     * the point is not, and both ends are inclusive.
     */
    private static boolean isMustSignBetweenStartAndEndDate(MustSignInfoVo mustSignInfoVo, Date startDate, Date endDate) {
        if (mustSignInfoVo == null || mustSignInfoVo.getAbsoluteSign() == null || startDate == null || endDate == null) {
            return false;
        }
        Date absoluteSign = WTCDateUtils.toDate(mustSignInfoVo.getAbsoluteSign());
        startDate = WTCDateUtils.cutDateSecondAndMillisecond(startDate);
        endDate = WTCDateUtils.cutDateSecondAndMillisecond(endDate);
        return !startDate.after(absoluteSign) && !endDate.before(absoluteSign);
    }

    /**
     * Entries that are off-non-plan or lack a start or end are ignored. An entry is appended once
     * for each call in which it contains the point.
     */
    private static void filterTpEntryValidTimeVo(List<TpEntryValidTimeVo> validTimeVoList, Date absoluteSign,
                                                 List<TpEntryValidTimeVo> containAbsoluteSignList) {
        for (TpEntryValidTimeVo validTimeVo : validTimeVoList) {
            if (validTimeVo.getOffNonPlan() || null == validTimeVo.getStartDateTime()
                || null == validTimeVo.getEndDateTime()) {
                continue;
            }
            // 卡点需要包含在单据的时间段中
            Date tpStart = WTCDateUtils.cutDateSecondAndMillisecond(validTimeVo.getStartDateTime());
            Date tpEnd = WTCDateUtils.cutDateSecondAndMillisecond(validTimeVo.getEndDateTime());
            // Inclusive on both ends after trimming seconds. For example, a bill ending at
            // 18:00:45 becomes 18:00 and still contains an 18:00 point.
            if (!tpStart.after(absoluteSign) && !tpEnd.before(absoluteSign)) {
                containAbsoluteSignList.add(validTimeVo);
            }
        }
    }

    /**
     * @description 按va单据调整取卡范围
     */
    private static void processTakeRangeForVaBill(List<MustSignInfoVo> shiftMustSignList, MatchVo matchVo,
                                                  MatchTaskVo taskVo) {
        // 取卡规则未开启va单据考虑取卡时不处理
        if (!matchVo.getTakeCardRule().isVaApplyTakeCard()) {
            // Without the va flag the scopes are left as the shift defined them.
            return;
        }
        // Each sign-on is paired with the point right after it, and each sign-off with the point
        // right before it. The list is expected to alternate, starting with a sign-on and ending
        // with a sign-off, so that get(index ± 1) stays in range.
        for (MustSignInfoVo mustSign : shiftMustSignList) {
            // 上卡点取后一个卡点，下卡点取前一个卡点
            int index = shiftMustSignList.indexOf(mustSign);
            if (mustSign.getSignOn()) {
                MustSignInfoVo nextSignOff = shiftMustSignList.get(index + 1);
                LocalDateTime signOffPoint = nextSignOff.getAbsoluteSign();
                genVaBillSignOnAfterRange(matchVo, mustSign, signOffPoint, taskVo);
            } else {
                MustSignInfoVo preSignOn = shiftMustSignList.get(index - 1);
                LocalDateTime signOnPoint = preSignOn.getAbsoluteSign();
                genVaBillSignOffBeforeRange(matchVo, mustSign, signOnPoint, taskVo);
            }
        }
    }

    /**
     * Widens a sign-on point's after-scope out to the latest va end time found between it and its
     * paired sign-off. getSignOnVaTime fills endTimeList from each bill's entries using both
     * points.
     */
    private static void genVaBillSignOnAfterRange(MatchVo matchVo, MustSignInfoVo mustSign,
                                                  LocalDateTime signOffPoint, MatchTaskVo taskVo) {
        List<VaBillWithTimeVo> vaBills = taskVo.getVaBillMap().get(matchVo.getAttFileBoId());
        if (HRCollUtil.isEmpty(vaBills)) {
            return;
        }
        // 上卡点-->找出最大的分钟差
        List<Date> endTimeList = new ArrayList<>(vaBills.size());
        Date mustSignOnTime = WTCDateUtils.toDate(mustSign.getAbsoluteSign());
        Date mustSignOffTime = WTCDateUtils.toDate(signOffPoint);
        for (VaBillWithTimeVo vo : vaBills) {
            List<VaBillEntryEntityValidVo> entryList = vo.getEntryEntities();
            if (HRCollUtil.isEmpty(entryList)) {
                continue;
            }
            getSignOnVaTime(entryList, mustSignOffTime, endTimeList, mustSignOnTime);
        }
        if (HRCollUtil.isEmpty(endTimeList)) {
            return;
        }
        // 找出最大的endTime
        Comparator<Date> comparator = Date::compareTo;
        // An ascending sort leaves the latest end time at the last index.
        endTimeList.sort(comparator);
        Date lastVaBillTime = endTimeList.get(endTimeList.size() - 1);
        long diffLong = lastVaBillTime.getTime() - mustSignOnTime.getTime();
        // For example, a sign-on at 09:00 with a latest end of 12:30 gives 210. With a va delay of
        // 15 the after-scope becomes 225, replacing the old value; without a delay, 210 is added.
        int diffInt = (int)(diffLong / (60 * 1000));
        // 设置了公差时间
        TakeCardRule takeCardRule = matchVo.getTakeCardRule();
        if (takeCardRule != null && takeCardRule.getVaDelayRange() != null && takeCardRule.getVaDelayRange() > 0) {
            mustSign.setsAfterScope(takeCardRule.getVaDelayRange() + diffInt);
        } else {
            mustSign.setsAfterScope(mustSign.getsAfterScope() + diffInt);
        }
    }

    /**
     * @description 按va单据往前调整下卡点的取卡范围
     */
    private static void genVaBillSignOffBeforeRange(MatchVo matchVo, MustSignInfoVo mustSign,
                                                    LocalDateTime signOnPoint, MatchTaskVo taskVo) {
        // Widens a sign-off point's before-scope back to the earliest va start time found between
        // its paired sign-on and itself, using getSignOffVaTime to collect start times.
        List<VaBillWithTimeVo> vaBills = taskVo.getVaBillMap().get(matchVo.getAttFileBoId());
        if (HRCollUtil.isEmpty(vaBills)) {
            return;
        }
        // 下卡点-->找出最大的分钟差
        List<Date> startTimeList = new ArrayList<>(vaBills.size());
        Date mustSignOffTime = WTCDateUtils.toDate(mustSign.getAbsoluteSign());
        Date mustSignOnTime = WTCDateUtils.toDate(signOnPoint);
        for (VaBillWithTimeVo vo : vaBills) {
            List<VaBillEntryEntityValidVo> entryList = vo.getEntryEntities();
            if (HRCollUtil.isEmpty(entryList)) {
                continue;
            }
            getSignOffVaTime(entryList, mustSignOffTime, startTimeList, mustSignOnTime);
        }
        if (HRCollUtil.isEmpty(startTimeList)) {
            return;
        }

        // 找出最早的startTime
        Comparator<Date> comparator = Date::compareTo;
        startTimeList.sort(comparator);
        // After the ascending sort, index 0 holds the earliest start.
        Date firstVaBillTime = startTimeList.get(0);
        long diffLong = mustSignOffTime.getTime() - firstVaBillTime.getTime();
        // For example, a sign-off at 18:00 with an earliest start of 15:00 gives 180, so the
        // before-scope becomes 180 plus the va delay, or 180 is added to the current value.
        int diffInt = (int)(diffLong / (60 * 1000));
        // 设置了公差时间
        TakeCardRule takeCardRule = matchVo.getTakeCardRule();
        if (takeCardRule != null && takeCardRule.getVaDelayRange() != null && takeCardRule.getVaDelayRange() > 0) {
            mustSign.seteBeforeScope(takeCardRule.getVaDelayRange() + diffInt);
        } else {
            mustSign.seteBeforeScope(mustSign.geteBeforeScope() + diffInt);
        }
    }

    /*
     * Matches an employee's sign cards (clock punches) for one date to the must-sign points of a
     * shift, producing a MultiCard that holds one entry per must-sign point. processMultiCard builds
     * the card, calculateMultiCard fills it, the card is added to the task's multi-card set, and
     * processCheckCard then runs on it. Entries are filled in this order: manually tagged start and
     * end points first, then each remaining point by the intersection rule, then the in-shift
     * intersection rule, then the sign range and the take-card rule. The first and last entry times
     * are written back into per-employee, per-date maps on MatchTaskVo, which is the state shared
     * across calls.
     */

  /**
   * 获取覆盖上班必打卡时间、且在下班必打卡时间之前结束的休假结束时间.
   *
   * @param entryList      休假单分录集合
   * @param mustSignOffTime 下班必打卡时间
   * @param endTimeList    结束时间集合
   * @param mustSignOnTime 上班必打卡时间
   */
  private static void getSignOnVaTime(
      final List<VaBillEntryEntityValidVo> entryList, final Date mustSignOffTime,
      final List<Date> endTimeList, Date mustSignOnTime) {

    for (VaBillEntryEntityValidVo subVo : entryList) {
      List<VaEntryValidTimeVo> subList = subVo.getVaEntryValidTimeVoList();
      if (HRCollUtil.isEmpty(subList)) {
        continue;
      }
      for (VaEntryValidTimeVo validTimeVo : subList) {
        // Entries flagged offNonPlan, or missing either bound, are skipped so that the date
        // comparisons below never see null.
        if (validTimeVo.getOffNonPlan() || validTimeVo.getStartDateTime() == null || validTimeVo.getEndDateTime() == null) {
          continue;
        }
        // Seconds and milliseconds are cut so that leave bounds compare with the must-sign times
        // at minute precision.
        Date vaStart = WTCDateUtils.cutDateSecondAndMillisecond(validTimeVo.getStartDateTime());
        Date vaEnd = WTCDateUtils.cutDateSecondAndMillisecond(validTimeVo.getEndDateTime());
        // Keeps leave that starts no later than the sign-on time, covers it, and ends before
        // sign-off. With on 09:00 and off 18:00, leave 08:00–12:00 adds 12:00, but leave
        // 08:00–18:00 adds nothing because its end is not before 18:00.
        if (!vaStart.after(mustSignOnTime) && !vaEnd.before(mustSignOnTime) && vaEnd.before(mustSignOffTime)) {
          endTimeList.add(vaEnd);
        }
      }
    }
  }

  /**
   * 获取在上班必打卡时间之后开始、且覆盖下班必打卡时间的休假开始时间.
   *
   * @param entryList      休假单分录集合
   * @param mustSignOffTime 下班必打卡时间
   * @param startTimeList  开始时间集合
   * @param mustSignOnTime 上班必打卡时间
   */
  private static void getSignOffVaTime(
      final List<VaBillEntryEntityValidVo> entryList, final Date mustSignOffTime,
      final List<Date> startTimeList, Date mustSignOnTime) {

    for (VaBillEntryEntityValidVo subVo : entryList) {
      List<VaEntryValidTimeVo> subList = subVo.getVaEntryValidTimeVoList();
      if (HRCollUtil.isEmpty(subList)) {
        continue;
      }
      for (VaEntryValidTimeVo validTimeVo : subList) {
        if (validTimeVo.getOffNonPlan() || validTimeVo.getStartDateTime() == null || validTimeVo.getEndDateTime() == null) {
          continue;
        }
        Date vaStart = WTCDateUtils.cutDateSecondAndMillisecond(validTimeVo.getStartDateTime());
        Date vaEnd = WTCDateUtils.cutDateSecondAndMillisecond(validTimeVo.getEndDateTime());
        // Keeps leave that starts strictly after sign-on, no later than sign-off, and lasts to at
        // least sign-off. With on 09:00 and off 18:00, leave 14:00–19:00 adds 14:00, while leave
        // 09:00–19:00 is skipped because its start is not after 09:00.
        if (!vaStart.after(mustSignOffTime) && vaStart.after(mustSignOnTime) && !vaEnd.before(mustSignOffTime)) {
          startTimeList.add(vaStart);
        }
      }
    }
  }

  /**
   * The card is fully calculated before it is registered in the task and before processCheckCard
   * sees it.
   */
  private static void processMultiCard(final MatchTaskVo taskVo, final MatchVo matchVo,
      final List<SignCard> signCardList, ShiftVo shiftVo) {
    MultiCard multiCard = initMultiCard(matchVo);
    calculateMultiCard(taskVo, multiCard, matchVo, signCardList,shiftVo);
    taskVo.getMultiCardSet().add(multiCard);
    processCheckCard(multiCard, taskVo, matchVo, signCardList);
  }

  private static void calculateMultiCard(final MatchTaskVo taskVo, MultiCard multiCard,
      final MatchVo matchVo, final List<SignCard> signCardList, ShiftVo shiftVo) {
    final List<MultiCardEntry> entryList = multiCard.getEntryList();
    // Computed once before the loop, so every entry's legal-card filtering uses the same bound.
    final LocalDateTime nextEffectiveSignPoint = getNextEffectiveSignPoint(taskVo, matchVo, shiftVo);
    // Manual tags are applied first, so the entries they fill have an effective point and are
    // skipped in the loop below.
    processManualPointTag(entryList, taskVo, matchVo,shiftVo);
    // Rest-time flags are set on the cards before any entry is filled from them.
    markSignCardBetweenRestTime(matchVo.getShift(), signCardList, matchVo);
    TakeCardRule takeCardRule = matchVo.getTakeCardRule();
    boolean restCardShare = takeCardRule.isRestCardShare();
    for (MultiCardEntry entry : entryList) {
      // 手工标记了某个点的时间
      if (entry.getEffectivePoint() != null) {
        continue;
      }
      // The entry's position is used to pick the must-sign info at the same position, so entryList
      // and shiftMustSignList must have matching order and length.
      int index = entryList.indexOf(entry);
      final List<MustSignInfoVo> mustSignInfoList = matchVo.getShiftMustSignList();
      MustSignInfoVo info = mustSignInfoList.get(index);
      // 交集规则
      SignCard signCard = getSignCardByIntersection(info, signCardList, matchVo, taskVo, entryList,
          entry,shiftVo);
      if (signCard != null) {
        fillMultiCard(signCard, entry, matchVo);
      } else {
        // A non-null pair fills both this entry and the next one. index + 1 always exists here,
        // because the pair is only returned when a following must-sign point exists.
        Tuple<SignCard,SignCard> tuple = processShiftInnerIntersection(matchVo, signCardList, entryList,
            index);
        if (tuple != null) {
          fillMultiCard(tuple.getKey(), entry, matchVo);
          fillMultiCard(tuple.getValue(), entryList.get(index + 1), matchVo);
          continue;
        }
        // 该点位的签到范围
        LocalDateTime startDateTime = getSignRangeStart(index, mustSignInfoList, shiftVo);
        LocalDateTime endDateTime = getSignRangeEnd(index, mustSignInfoList, shiftVo);
        // 查询排除不合法的打卡记录
        List<SignCard> legalSignCards = getLegalSignCards(taskVo, shiftVo, entry, entryList,
            signCardList, matchVo, nextEffectiveSignPoint);
        if (CollectionUtils.isEmpty(legalSignCards)) {
          continue;
        }
        // 过滤出签到范围内的签到卡（含两端）
        List<SignCard> signCards = legalSignCards.stream().filter(
            sign -> (startDateTime.isBefore(sign.getSignPointUtc()) && endDateTime.isAfter(sign.getSignPointUtc())) || startDateTime.equals(sign.getSignPointUtc()) || endDateTime.equals(sign.getSignPointUtc())).collect(Collectors.toList());
        if (LOG.isDebugEnabled()) {
          LOG.debug("cardmatch,startDateTime[{}],endDateTime[{}],signCards[{}]", startDateTime, endDateTime, signCards.size());
        }
        if (CollectionUtils.isEmpty(signCards)) {
          continue;
        }
        // 如果是上班必打卡点，则筛掉sign_access_tag=off的； 如果是下班必打卡点，则筛掉sign_access_tag=on的
        boolean isSignOn = info.getSignOn();
        // A card with no access tag passes both filters; only a tag that explicitly contradicts
        // the point's direction removes it.
        signCards = signCards.stream().filter(sign -> isSignOn ?
            !StringUtils.equals("off", sign.getAccessTag()) :
            !StringUtils.equals("on", sign.getAccessTag())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(signCards)) {
          continue;
        }
        // preEntry stays null for the first point, so the take-card rule has no previous point to
        // compare with.
        MultiCardEntry preEntry = null;
        if(index > 0) {
          preEntry = entryList.get(index - 1);
        }
        // 结合前一个点位，按取卡规则填充该点位的卡
        fillMultiCardByTakeCardRuleWithPreEntry(info, signCards, entry,
            matchVo, preEntry, restCardShare);
      }
    }
    // 当天开始时间与结束时间
    Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap()
        .get(matchVo.getEmployeeId());
    if (workStartMap == null) {
      // The inner map is created on demand and put back into the task map, so the first date
      // recorded for an employee is not lost.
      workStartMap = new HashMap<>(16);
    }
    workStartMap.put(matchVo.getLocalDate(), entryList.get(0).getMultiPointUtc());
    taskVo.getWorkStartMap().put(matchVo.getEmployeeId(), workStartMap);
    Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap()
        .get(matchVo.getEmployeeId());
    if (workEndMap == null) {
      workEndMap = new HashMap<>(16);
    }
    workEndMap.put(matchVo.getLocalDate(), entryList.get(entryList.size() - 1).getMultiPointUtc());
    taskVo.getWorkEndMap().put(matchVo.getEmployeeId(), workEndMap);
  }

  /**
   * 处理班次内区间交集的规则<br/>
   * <br/>
   *
   * <h3>进入交集区的条件:</h3>
   * <ol>
   *   <li>开启了班次内交集规则;</li>
   *   <li>未开启休息卡共享开关;</li>
   *   <li>当前下班必打卡点取最晚卡,且下一个上班必打卡点取最早卡.</li>
   * </ol>
   */
  private static Tuple<SignCard, SignCard> processShiftInnerIntersection(final MatchVo matchVo,
      final List<SignCard> signCardList, final List<MultiCardEntry> multiCardEntryList,
      final int index) {
    Tuple<SignCard, SignCard> result = null;
    List<MustSignInfoVo> shiftMustSignList = matchVo.getShiftMustSignList();
    TakeCardRule takeCardRule = matchVo.getTakeCardRule();
    // Returns null, so the caller falls back to ordinary range matching, when the rule is off,
    // rest-card sharing is on, or there are no cards or entries.
    if (takeCardRule == null || !takeCardRule.isInnerIntersectionRule() || takeCardRule.isRestCardShare()
        || signCardList == null || signCardList.isEmpty()
        || WTCCollections.isEmpty(multiCardEntryList)) {
      return null;
    }
    MustSignInfoVo mustSign = shiftMustSignList.get(index);
    String takeCardMode = mustSign.getTakeCardRule();
    // 当前为下班点且取最晚卡，下一个点取最早卡
    boolean intersectionApplies = !mustSign.getSignOn() && TaskCardModeEnum.LATEST.getCode().equals(takeCardMode);
    if (intersectionApplies) {
      MustSignInfoVo nextOnMustSign = index < shiftMustSignList.size() - 1 ? shiftMustSignList.get(index + 1) : null;
      String nextSignOnTakeCardMode = nextOnMustSign != null ? nextOnMustSign.getTakeCardRule() : null;
      intersectionApplies = TaskCardModeEnum.EARLIEST.getCode().equals(nextSignOnTakeCardMode);
      if (intersectionApplies) {
        result = processOffMustSignAndOnMustSignIntersection(matchVo, mustSign, nextOnMustSign, signCardList);
      }
    }
    return result;
  }

  private static Tuple<SignCard, SignCard> processOffMustSignAndOnMustSignIntersection(final MatchVo matchVo,
      final MustSignInfoVo offMustSign, final MustSignInfoVo nextOnMustSign, final List<SignCard> signCardList) {
    if (nextOnMustSign == null) {
      return null;
    }
    // The off point's window runs from endBeforeScope to endAfterScope, and the next on point's
    // window runs from startBeforeScope to startAfterScope.
    LocalDateTime curEnd = offMustSign.getEndAfterScope();
    LocalDateTime curStart = offMustSign.getEndBeforeScope();
    LocalDateTime curAbsoluteSignUtc = offMustSign.getAbsoluteSignUtc();
    LocalDateTime nextStart = nextOnMustSign.getStartBeforeScope();
    LocalDateTime nextEnd = nextOnMustSign.getStartAfterScope();
    // The next point's absolute sign time is converted to UTC by subtracting timeDiff hours, while
    // the current point already supplies its UTC value.
    LocalDateTime nextAbsoluteSignUtc = nextOnMustSign.getAbsoluteSign()
        .minusHours(matchVo.getTimeDiff());
    // 先处理合理的时间范围
    curEnd = curEnd.isAfter(nextAbsoluteSignUtc) ? nextAbsoluteSignUtc : curEnd;
    nextStart = nextStart.isBefore(curAbsoluteSignUtc) ? curAbsoluteSignUtc : nextStart;
    // 签卡有效范围=交集区范围
    LocalDateTime start = curStart.isAfter(nextStart) ? curStart : nextStart;
    LocalDateTime end = curEnd.isBefore(nextEnd) ? curEnd : nextEnd;
    // 交集区间非空时才处理
    if (end.isAfter(start)) {
      TakeCardRangeVo range = new TakeCardRangeVo();
      range.setRangeStart(start);
      range.setRangeEnd(end);
      range.setNextRangeEnd(nextAbsoluteSignUtc);
      range.setNextRangeStart(end.plusSeconds(1));
      // 区间内签卡有效范围
      List<SignCard> innerScopeSignCards = signCardList.stream()
          .filter(signCard -> signCard.getSignPointUtc() != null
              && !signCard.getSignPointUtc().isBefore(range.getRangeStart())
              && !signCard.getSignPointUtc().isAfter(range.getRangeEnd()))
          .collect(Collectors.toList());
      // 交集区间外、下一个上班必打卡点之前，且标识不为off的签卡
      List<SignCard> outerScopeSignCards = signCardList.stream()
          .filter(signCard -> signCard.getSignPointUtc() != null
              && signCard.getSignPointUtc().isAfter(range.getRangeEnd()) && !signCard.getSignPointUtc()
              .isAfter(range.getNextRangeEnd()) && !"off".equalsIgnoreCase(signCard.getAccessTag()))
          .collect(Collectors.toList());
      // Fewer than two inner cards cannot form an off/on pair, so null is returned and normal
      // matching takes over.
      if (HRCollUtil.isNotEmpty(innerScopeSignCards) && innerScopeSignCards.size() >= 2) {
        return getInnerIntersectionSignCard(innerScopeSignCards, outerScopeSignCards);
      }
    }
    return null;
  }

  private static Tuple<SignCard, SignCard> getInnerIntersectionSignCard(final List<SignCard> innerScopeSignCards,
      final List<SignCard> outerScopeSignCards) {
    if (WTCCollections.isEmpty(outerScopeSignCards)) {
      // 交集内只有两张卡时：第一张不能为on，第二张不能为off
      if (innerScopeSignCards.size() == 2) {
        SignCard first = innerScopeSignCards.get(0);
        SignCard last = innerScopeSignCards.get(1);
        return !StringUtils.equalsIgnoreCase("on", first.getAccessTag()) && !WTCStringUtils.equalsIgnoreCase("off", last.getAccessTag()) ?
          new Tuple<>(first, last) :
          null;
      }

      SignCard startSign = null;
      SignCard endSign = null;
      // Starting at zero with a >= comparison means a zero-second gap can still be chosen, and of
      // equal gaps the later pair wins. For cards at 12:00, 12:10 and 12:40 with no tags, 600
      // seconds is replaced by 1800, giving the pair 12:10 and 12:40.
      long interval = 0L;
      // 取前一张不为on、后一张不为off的相邻两张卡中间隔最大的一对，间隔相同时取靠后的
      for (int index = 0; index < innerScopeSignCards.size() - 1; index++) {
        SignCard signCard = innerScopeSignCards.get(index);
        if (index < innerScopeSignCards.size() - 1 && !HRStringUtils.equalsIgnoreCase("on", signCard.getAccessTag())) {
          SignCard nextSignCard = innerScopeSignCards.get(index + 1);
          int diff = WTCDateUtils.calcDuringSecond(signCard.getSignPointUtc(), nextSignCard.getSignPointUtc());
          if (diff >= interval && !HRStringUtils.equalsIgnoreCase("off", nextSignCard.getAccessTag())) {
            startSign = signCard;
            endSign = nextSignCard;
            interval = diff;
          }
        }
      }
      return startSign != null && endSign != null ? new Tuple<>(startSign, endSign) : null;

    } else {
      // 如果交集以外有签到卡，则 左边: 交集内最后一张非on签卡 右边: 交集外第一张签到卡
      List<SignCard> offSignCards = innerScopeSignCards.stream()
          .filter(signCard -> !"on".equalsIgnoreCase(signCard.getAccessTag()))
          .collect(Collectors.toList());
      if (WTCCollections.isNotEmpty(offSignCards)) {
        SignCard startSign = offSignCards.get(offSignCards.size() - 1);
        // The outer list is in list order, so the first outer card is the one nearest the
        // intersection only if the cards are in time order.
        SignCard endSign = outerScopeSignCards.get(0);
        return new Tuple<>(startSign, endSign);
      }
    }
    return null;
  }

  /**
   * 标记休息时间内的打卡<br/>
   * 仅在开启“休息卡共享”时处理<br/>
   * <br/>
   * 标记：<br/>
   *  1、存在休息班段<br/>
   *  2、打卡在休息班段的开始时间到结束时间内<br/>
   *  3、休息班段前一个班段在其开始时间结束且为下班点，后一个班段在其结束时间开始且为上班点
   */
  private static void markSignCardBetweenRestTime(Shift shift, List<SignCard> signCardList, MatchVo matchVo) {
    TakeCardRule takeCardRule = matchVo.getTakeCardRule();
    boolean restCardShare = takeCardRule.isRestCardShare();
    // The flag is only set when rest-card sharing is on. Otherwise no card is ever marked by this
    // method.
    if (!restCardShare) {
      return;
    }
    List<ShiftDetail> shiftDetailList = shift.getShiftDetailList();
    if (CollectionUtils.isEmpty(shiftDetailList) || CollectionUtils.isEmpty(signCardList)) {
      return;
    }
    // Break segments are those whose outWorkType is "B".
    List<ShiftDetail> breakDetailList = shiftDetailList.stream()
            .filter(detail -> StringUtils.equals(detail.getOutWorkType(), "B"))
            .collect(Collectors.toList());
    if (CollectionUtils.isEmpty(breakDetailList)) {
      return;
    }
    LocalDate matchDate = matchVo.getLocalDate();
    for (SignCard signCard : signCardList) {
      for (ShiftDetail shiftDetail : breakDetailList) {
        // 班次休息班段
        if (!StringUtils.equals(shiftDetail.getOutWorkType(), "B")) {
          continue;
        }
        // Segment times are built from the match date plus the segment's day offset, then shifted
        // to UTC by subtracting timeDiff hours so that they can be compared with signPointUtc.
        LocalDateTime start = CardMatchHelper.getAbsoluteDateTime(matchDate, shiftDetail.getRefStartDay(), shiftDetail.getShiftStartDate());
        LocalDateTime startFinal = start.minusHours(matchVo.getTimeDiff());
        LocalDateTime end = CardMatchHelper.getAbsoluteDateTime(matchDate,  shiftDetail.getRefEndDay(), shiftDetail.getShiftEndDate());
        LocalDateTime endFinal = end.minusHours(matchVo.getTimeDiff());
        LocalDateTime signPointUtc = signCard.getSignPointUtc();

        // 取休息班段前后相邻的班段
        int index = shiftDetailList.indexOf(shiftDetail);

        ShiftDetail preShiftDetail = WTCCollectionIndexUtil.getEleFromList(shiftDetailList, index - 1).orElse(null);
        LocalDateTime preEnd = preShiftDetail != null ? CardMatchHelper.getAbsoluteDateTime(matchDate, preShiftDetail.getRefEndDay(), preShiftDetail.getShiftEndDate()) : null;
        LocalDateTime preEndFinal = preEnd != null ? preEnd.minusHours(matchVo.getTimeDiff()) : null;

        ShiftDetail nextShiftDetail = WTCCollectionIndexUtil.getEleFromList(shiftDetailList, index + 1).orElse(null);
        LocalDateTime nextStart = nextShiftDetail != null ? CardMatchHelper.getAbsoluteDateTime(matchDate, nextShiftDetail.getRefStartDay(), nextShiftDetail.getShiftStartDate()) : null;
        LocalDateTime nextStartFinal = nextStart != null ? nextStart.minusHours(matchVo.getTimeDiff()) : null;

        // A card is marked only if both neighbours exist and the card falls within the break. The
        // break must also start exactly where the previous segment ends on a work-time end, and
        // end exactly where the next segment starts on a work-time start.
        if (preEndFinal == null || nextStartFinal == null
                || !WTCDateUtils.betweenDate(signPointUtc, startFinal, endFinal)
            // 休息班段必须与前一个下班点、后一个上班点紧挨着
            || !((startFinal.compareTo(preEndFinal) == 0 && preShiftDetail.isWorkTimeEnd()) && (endFinal.compareTo(nextStartFinal) == 0 && nextShiftDetail.isWorkTimeStart()))) {
          continue;
        }
        // 数据标记
        signCard.setBetweenRestTime(true);
        // Once one break matches, the card is flagged and its remaining breaks are not checked.
        break;
      }
    }
  }

  private static void processManualPointTag(final List<MultiCardEntry> entryList,
      final MatchTaskVo taskVo, final MatchVo matchVo, ShiftVo shiftVo) {
    // Tags are looked up by employee, then by date, then by the key "start" or "end". A missing
    // level leaves every entry to normal matching.
    Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap()
        .get(matchVo.getEmployeeId());
    if (tagMap == null) {
      return;
    }
    Map<String, PointTagLog> map = tagMap.get(matchVo.getLocalDate());
    if (map == null) {
      return;
    }
    // 是否开启卡共享
    boolean shiftShare = matchVo.getTakeCardRule() != null && matchVo.getTakeCardRule()
            .isCardShare();
    PointTagLog start = map.get("start");
    if (start != null) {
      MultiCardEntry firstEntry = entryList.get(0);
      fillMultiCardManualStart(firstEntry, shiftVo, start, shiftShare);
    }
    PointTagLog end = map.get("end");
    if (end != null) {
      MultiCardEntry lastEntry = entryList.get(entryList.size() - 1);
      fillMultiCardManualEnd(lastEntry, shiftVo, end, shiftShare);
    }
  }

  private static void fillMultiCardManualStart(final MultiCardEntry firstEntry, ShiftVo shiftVo,
      final PointTagLog start, final boolean shiftShare) {
    // With no previous shift there is nothing to conflict with, so the manual start is always
    // accepted.
    if (shiftVo.getPreMustSignLast() == null) {
      fillManualPointTagData(firstEntry, start);
    } else {
      // 前一班次最后必打卡时间与实际最后打卡时间中较晚的一个
      LocalDateTime last =
          (shiftVo.getPreActualSignLast() == null || shiftVo.getPreActualSignLast().isBefore(shiftVo.getPreMustSignLast()))
              ? shiftVo.getPreMustSignLast()
              : shiftVo.getPreActualSignLast();
      // The tag must not be before the previous shift's last must-sign time. Equality with that
      // time is accepted in either mode. Otherwise, without sharing it must be after the later
      // time, and with sharing it may equal it. For example, with previous must-sign 18:00 and
      // actual 18:20, a tag at 18:20 is accepted only with sharing.
      boolean matched =
          start.getMultiPointUtc() != null && !start.getMultiPointUtc()
              .isBefore(shiftVo.getPreMustSignLast())
              && ((!shiftShare && start.getMultiPointUtc().compareTo(last) > 0)
              || start.getMultiPointUtc().compareTo(shiftVo.getPreMustSignLast()) == 0
              // 开启卡共享时，允许与该时间相等
              || (shiftShare && (start.getMultiPointUtc().compareTo(last) >= 0)));
      if (matched) {
        fillManualPointTagData(firstEntry, start);
      }
    }
  }

  private static void fillMultiCardManualEnd(MultiCardEntry lastEntry, ShiftVo shiftVo,
      final PointTagLog end, final boolean shiftShare) {
    // With no next shift, the manual end is always accepted.
    if (shiftVo.getNextMustSignFirst() == null) {
      fillManualPointTagData(lastEntry, end);
    } else {
      // 后一班次首个必打卡时间与实际首次打卡时间中较早的一个
      LocalDateTime first =
          (shiftVo.getNextActualSignFirst() == null || shiftVo.getNextActualSignFirst().isAfter(shiftVo.getNextMustSignFirst()))
              ? shiftVo.getNextMustSignFirst()
              : shiftVo.getNextActualSignFirst();
      // The tag must not be after the next shift's first must-sign time. Equality with that time
      // is accepted in either mode. Otherwise, without sharing it must be before the earlier time,
      // and with sharing it may equal it. For example, with next must-sign 08:00 and actual 07:50,
      // a tag at 07:50 is accepted only with sharing.
      boolean matched =
          end.getMultiPointUtc() != null && !end.getMultiPointUtc().isAfter(shiftVo.getNextMustSignFirst())
              && ((!shiftShare && end.getMultiPointUtc().compareTo(first) < 0)
              || end.getMultiPointUtc().compareTo(shiftVo.getNextMustSignFirst()) == 0
              // 开启卡共享时，允许与该时间相等
              || (shiftShare && (end.getMultiPointUtc().compareTo(first) <= 0)));
      if (matched) {
        fillManualPointTagData(lastEntry, end);
      }
    }
  }

    /*
     * Assigns punch records (sign cards) to a shift's must-sign points (entries) and writes the chosen
     * time, UTC time, time zone and point tag back onto each entry in place. getLegalSignCards narrows
     * the candidates for one entry, or fills the entry straight from its must point when the shift
     * carries over from a neighbour. fillMultiCardByTakeCardRuleWithPreEntry then picks one card by
     * the must-sign's take-card rule, using processRestTimeShareCard and
     * getRecentPointWithRestTimeShareCard when a rest-time card may be shared with the previous entry.
     * getSignCardByIntersection handles the handover between adjacent segments, checking point tags
     * already logged for the neighbouring day and an optional extension plugin. Entries must be filled
     * in order, because the rest-time path reads the previous entry's filled UTC point.
     */
    /*
     * 刷卡点匹配
     */

    /**
     * Overwrites the entry's match result with the values from a logged point tag: point, UTC
     * point, time zone, source, device, access tag and apply reason. Anything set earlier by card
     * matching is replaced.
     */
    private static void fillManualPointTagData(MultiCardEntry entry, PointTagLog pointTagLog) {
        entry.setPointTag(pointTagLog.getPointTag());
        entry.setEffectivePoint(pointTagLog.getMultiPoint());
        entry.setMultiPointUtc(pointTagLog.getMultiPointUtc());
        entry.setTimeZoneId(pointTagLog.getTimeZoneId());
        entry.setSourceId(pointTagLog.getSource());
        entry.setDeviceId(pointTagLog.getDeviceId());
        entry.setAccessTag(pointTagLog.getAccessTag());
        entry.setApplyReasonId(pointTagLog.getApplyReasonId());
    }

    /**
     * 获取合法的卡,和段的首尾卡取交集,去掉跨段点
     *
     * @param entry                  打卡点
     * @param signCardList           所有的卡点
     * @param nextEffectiveSignPoint 下一个有效刷卡点
     * @return 合法的卡
     */
    private static List<SignCard> getLegalSignCards(MatchTaskVo taskVo, ShiftVo shiftVo, MultiCardEntry entry, List<MultiCardEntry> entryList, List<SignCard> signCardList, MatchVo matchVo, LocalDateTime nextEffectiveSignPoint) {
        // The entry's position in entryList decides the carry-over cases below and which
        // neighbouring must points bound the candidate cards.
        int index = entryList.indexOf(entry);
        // 无卡支持,将任务时间赋值到匹配到的打卡点中
        if (Boolean.TRUE.equals(shiftVo.getContinuePre()) && index == 0) {
            // The first entry of a shift that continues the previous one takes its own must point
            // as the effective point. It returns an empty list, so no card is chosen for it.
            entry.setEffectivePoint(entry.getMustPoint());
            entry.setMultiPointUtc(entry.getMustPointUtc());
            entry.setPointTag(CardMatchHelper.getPointTag(entry.getMustPointUtc(), matchVo.getLocalDate(), matchVo.getTimeDiff()));
            entry.setTimeZoneId(matchVo.getTimeZoneId());
            return new ArrayList<>(1);
        }
        // 无卡支持,将任务时间赋值到匹配到的打卡点中
        boolean isContinueNext = Boolean.TRUE.equals(shiftVo.getContinueNext()) && index == entryList.size() - 1 && (nextEffectiveSignPoint == null || entry.getMustPointUtc().compareTo(nextEffectiveSignPoint) <= 0);
        //当班次的必签点配置了无卡支持，并且该必签点是当天最后一个必签点，并且下一班次有效刷卡点不早于本班次该必签点的情况下，该必签点支持无卡
        if (isContinueNext) {
            // The last entry only qualifies when there is no next effective point, or when its UTC
            // must point is not later than that point. For example, a must point of 18:00 with the
            // next effective point at 17:30 falls through to normal card matching.
            entry.setEffectivePoint(entry.getMustPoint());
            entry.setMultiPointUtc(entry.getMustPointUtc());
            entry.setTimeZoneId(matchVo.getTimeZoneId());
            entry.setPointTag(CardMatchHelper.getPointTag(entry.getMustPointUtc(), matchVo.getLocalDate(), matchVo.getTimeDiff()));
            return new ArrayList<>(1);
        }
        // A fresh empty list is returned here rather than signCardList itself.
        if (CollectionUtils.isEmpty(signCardList)) {
            return new ArrayList<>(1);
        }
        TakeCardRule takeCardRule = matchVo.getTakeCardRule();
        // Rest-card sharing changes whether a card lying exactly on a boundary is kept in the two
        // filters below.
        boolean restCardShare = takeCardRule.isRestCardShare();

        // 根据出入标识设置不同规则的刷卡点
        String accessTag = Boolean.TRUE.equals(entry.getSignOn()) ? "on" : Boolean.FALSE.equals(entry.getSignOn()) ? "off" : "";
        // A null signOn yields neither "on" nor "off", so a card on an equal-boundary point can
        // then only match a card with that same tag.
        LocalDateTime previousEffectiveSignPoint = getPreviousEffectiveSignPoint(taskVo, entryList, matchVo, shiftVo, index);
        List<SignCard> legalSignCards = signCardList;
        // Cards must lie before the next effective point. Example with the next point at 12:00:
        // when sharing is on, a rest-time card at 12:00 is kept and a non-rest card at 12:00 is
        // dropped. When sharing is off, a card at 12:00 is kept only if its access tag equals this
        // entry's tag.
        if (!HRObjectUtils.isEmpty(nextEffectiveSignPoint)) {
            legalSignCards = signCardList.stream()
                    .filter(signCard -> signCard.getSignPointUtc() != null)
                    .filter(signCard -> (restCardShare && (signCard.isBetweenRestTime() && signCard.getSignPointUtc().compareTo(nextEffectiveSignPoint) <= 0
                            || !signCard.isBetweenRestTime() && signCard.getSignPointUtc().compareTo(nextEffectiveSignPoint) < 0))
                            || !restCardShare && (signCard.getSignPointUtc().compareTo(nextEffectiveSignPoint) < 0
                            || (signCard.getSignPointUtc().compareTo(nextEffectiveSignPoint) == 0 && Objects.equals(accessTag, signCard.getAccessTag()))))
                    .collect(Collectors.toList());
        }
        // This mirrors the filter above for the previous effective point, using after instead of
        // before and the same rules for equal times.
        if (previousEffectiveSignPoint != null) {
            legalSignCards = legalSignCards.stream()
                    .filter(signCard -> signCard.getSignPointUtc() != null)
                    .filter(signCard -> (restCardShare && (signCard.isBetweenRestTime() && signCard.getSignPointUtc().compareTo(previousEffectiveSignPoint) >= 0
                            || !signCard.isBetweenRestTime() && signCard.getSignPointUtc().compareTo(previousEffectiveSignPoint) > 0))
                            || !restCardShare && (signCard.getSignPointUtc().compareTo(previousEffectiveSignPoint) > 0
                            || (signCard.getSignPointUtc().compareTo(previousEffectiveSignPoint) == 0 && Objects.equals(accessTag, signCard.getAccessTag())))
            ).collect(Collectors.toList());
        }
        // The previous shift's last must-sign point and the next shift's first must-sign point are
        // inclusive outer limits.
        if (null != shiftVo.getPreMustSignLast()) {
            legalSignCards = legalSignCards.stream().filter(signCard -> signCard.getSignPointUtc() != null && !signCard.getSignPointUtc().isBefore(shiftVo.getPreMustSignLast()))
                    .collect(Collectors.toList());
        }
        if (null != shiftVo.getNextMustSignFirst()) {
            legalSignCards = legalSignCards.stream().filter(signCard -> signCard.getSignPointUtc() != null && !signCard.getSignPointUtc().isAfter(shiftVo.getNextMustSignFirst()))
                    .collect(Collectors.toList());
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("cardmatch,previousEffectiveSignPoint[{}],nextEffectiveSignPoint[{}]", previousEffectiveSignPoint, nextEffectiveSignPoint);
        }
        //保证点位顺序
        if (index > 0) {
            // A card must be at or after the previous entry's must point.
            MultiCardEntry preEntry = entryList.get(index - 1);
            legalSignCards = legalSignCards.stream().filter(signCard -> signCard.getSignPointUtc() != null && signCard.getSignPointUtc().compareTo(preEntry.getMustPointUtc()) >= 0).collect(Collectors.toList());
        }
        // A card must be strictly before the next entry's must point, so a card exactly on it is
        // left for the next entry. With entries at 09:00, 12:00 and 13:00, the middle entry keeps
        // cards in [09:00, 13:00).
        if (index < entryList.size() - 1) {
            MultiCardEntry nextEntry = entryList.get(index + 1);
            legalSignCards = legalSignCards.stream().filter(signCard -> signCard.getSignPointUtc() != null && signCard.getSignPointUtc().isBefore(nextEntry.getMustPointUtc())).collect(Collectors.toList());
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("cardmatch,legalCardsize[{}]", legalSignCards.size());
        }
        // When no bound applied, this is the same list object as signCardList.
        return legalSignCards;
    }
    /**
     * 根据考勤任务规则填充
     *
     * @param info    考勤卡信息
     * @param entry   打卡点
     * @param matchVo 匹配数据
     * @param preEntry 前一个点
     */
    private static void fillMultiCardByTakeCardRuleWithPreEntry(MustSignInfoVo info, List<SignCard> signCards, MultiCardEntry entry, MatchVo matchVo, MultiCardEntry preEntry, boolean restCardShare) {
        // If no card is chosen, the entry is left untouched.
        SignCard signCard;
        long count = signCards.stream().filter(SignCard::isBetweenRestTime).count();
        // The rest-share path is taken only when sharing is on, at least one candidate lies in
        // rest time, and the previous entry already has a UTC point.
        if (restCardShare && count > 0 && preEntry != null && preEntry.getMultiPointUtc() != null) {
            signCard = processRestTimeShareCard(signCards, info, preEntry, matchVo.getTakeCardRule());
        } else {
            signCard = getSignCardByTaskCardRule(signCards, info);
        }
        if (null != signCard) {
            fillMultiCard(signCard, entry, matchVo);
        }
    }

    /**
     * 处理休息时间共用的卡
     *
     * @param signCards
     * @param mustSign
     * @return
     */
    private static SignCard processRestTimeShareCard(List<SignCard> signCards, MustSignInfoVo mustSign, MultiCardEntry preEntry, TakeCardRule rule) {
        // EARLIEST scans from the front and LATEST from the back, so they yield the earliest and
        // latest cards only if the list is in time order. A card qualifies when it is later than
        // the previous entry's point, or equal to it and in rest time; that is how one rest-time
        // card can serve both entries.
        LocalDateTime preMultiPointUtc = preEntry.getMultiPointUtc();
        String takeCardRule = mustSign.getTakeCardRule();
        String takeCardSameLen = mustSign.getTakeCardSameLen();
        // An unrecognised rule code, or no qualifying card, ends with null.
        if (TaskCardModeEnum.EARLIEST.getCode().equals(takeCardRule)) {
            for (SignCard card : signCards) {
                if (card.getSignPointUtc().compareTo(preMultiPointUtc) > 0 ||
                        (card.getSignPointUtc().compareTo(preMultiPointUtc) == 0 && card.isBetweenRestTime())) {
                    return card;
                }
            }
        } else if (TaskCardModeEnum.LATEST.getCode().equals(takeCardRule)) {
            for (int i = signCards.size() - 1; i >= 0; i--) {
                SignCard card = signCards.get(i);
                if (card.getSignPointUtc().compareTo(preMultiPointUtc) > 0 ||
                        (card.getSignPointUtc().compareTo(preMultiPointUtc) == 0 && card.isBetweenRestTime())) {
                    return card;
                }
            }
        } else if (TaskCardModeEnum.FORWARD.getCode().equals(takeCardRule)) {
            // FORWARD first keeps cards at or before the absolute sign point, then takes the
            // latest one that clears the previous entry's point.
            signCards = signCards.stream().filter(signCard -> signCard.getSignPointUtc().compareTo(mustSign.getAbsoluteSignUtc()) <= 0).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(signCards)) {
                return null;
            }
            for (int i = signCards.size() - 1; i >= 0; i--) {
                SignCard card = signCards.get(i);
                if (card.getSignPointUtc().compareTo(preMultiPointUtc) > 0 ||
                        (card.getSignPointUtc().compareTo(preMultiPointUtc) == 0 && card.isBetweenRestTime())) {
                    return card;
                }
            }
        } else if (TaskCardModeEnum.BACKWARD.getCode().equals(takeCardRule)) {
            // BACKWARD does not compare against the previous entry's point; it takes the first
            // card at or after the absolute sign point.
            List<SignCard> nextRecentList = signCards.stream().filter(sign -> sign.getSignPointUtc().compareTo(mustSign.getAbsoluteSignUtc()) >= 0).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(nextRecentList)) {
                return null;
            }
            // 取必签点及之后的第一张卡
            return nextRecentList.get(0);
        } else if (TaskCardModeEnum.NEAREST.getCode().equals(takeCardRule)) {
            // NEAREST delegates and passes the rule's rest-share flag as the sharing switch.
            return getRecentPointWithRestTimeShareCard(signCards, takeCardSameLen, mustSign.getAbsoluteSignUtc(), preMultiPointUtc, rule.isRestCardShare());
        }
        return null;
    }

    /**
     * 处理休息时间共用的卡
     *
     * @param signCardList
     * @param takeCardSameLen
     * @param mustSignPoint
     * @param preEffectiveSignPoint
     * @param restTimeShare
     * @return
     */
    private static SignCard getRecentPointWithRestTimeShareCard(List<SignCard> signCardList, String takeCardSameLen, LocalDateTime mustSignPoint, LocalDateTime preEffectiveSignPoint, boolean restTimeShare) {
        // Single card: it is rejected when it is before the previous point, or equal to it while
        // sharing is off. With sharing on, a card exactly on the previous point is returned.
        if (signCardList.size() == 1) {
            SignCard signCard = signCardList.get(0);
            return signCard.getSignPointUtc().compareTo(preEffectiveSignPoint) <= 0 && (!restTimeShare || signCard.getSignPointUtc().compareTo(preEffectiveSignPoint) < 0) ? null : signCard;
        } else {
            // result collects every card tied at the smallest distance from the must point.
            List<SignCard> result = new ArrayList<>(2);
            result.add(signCardList.get(0));
            // Times are read as UTC and compared in whole epoch seconds; the absolute difference
            // makes early and late cards equal at the same gap.
            long mustSignPointSeconds = mustSignPoint.toInstant(ZoneOffset.UTC).getEpochSecond();
            long nearest = Math.abs(signCardList.get(0).getSignPointUtc().toInstant(ZoneOffset.UTC).getEpochSecond() - mustSignPointSeconds);

            for (int index = 1; index < signCardList.size(); ++index) {
                SignCard signCard = signCardList.get(index);
                long duration = Math.abs(signCard.getSignPointUtc().toInstant(ZoneOffset.UTC).getEpochSecond() - mustSignPointSeconds);
                // A strictly closer card resets the ties, and an equal one joins them. With a must
                // point of 12:00 and cards at 11:50, 12:10 and 12:30, the ties are 11:50 and
                // 12:10.
                if (nearest >= duration) {
                    if (nearest > duration) {
                        nearest = duration;
                        result.clear();
                    }

                    result.add(signCard);
                }
            }

            // A single nearest card gets the same previous-point check as the one-card case.
            if (result.size() == 1) {
                SignCard signCard = result.get(0);
                return signCard.getSignPointUtc().compareTo(preEffectiveSignPoint) <= 0 && (!restTimeShare || signCard.getSignPointUtc().compareTo(preEffectiveSignPoint) < 0) ? null : signCard;
            } else {
                // With setting "1", the first tied card is taken, subject to the previous-point
                // check.
                if (HRStringUtils.equals("1", takeCardSameLen)) {
                    boolean present = WTCCollectionIndexUtil.getEleFromList(result, 0).isPresent();
                    SignCard signCard = present ? result.get(0) : null;
                    return signCard == null ? null : (signCard.getSignPointUtc().compareTo(preEffectiveSignPoint) <= 0 && (!restTimeShare || signCard.getSignPointUtc().compareTo(preEffectiveSignPoint) < 0) ? null : signCard);
                } else {
                    // Otherwise the last tied card is returned directly.
                    return result.get(result.size() - 1);
                }
            }
        }
    }

    /**
     * 获取交接卡
     * <p>
     * 规则为
     * 1、校验是否匹配交接规则
     * 2、首必签点获取当前班次与前一个段的交集
     * 3、末必签点获取当前班次与下一个段的交集
     *
     * @param mustSignInfo 考勤任务规则信息
     * @param signCards    刷卡记录
     * @param matchVo      匹配数据
     * @param taskVo       考勤任务数据
     * @param entryList    打卡点
     * @param entry        当前打卡点
     * @return 交接卡
     */
    private static SignCard getSignCardByIntersection(MustSignInfoVo mustSignInfo, List<SignCard> signCards, MatchVo matchVo, MatchTaskVo taskVo,
                                                      List<MultiCardEntry> entryList, MultiCardEntry entry, ShiftVo shiftVo) {
        // A handover is attempted only under an intersection rule and with at least one card.
        if (!matchVo.getTakeCardRule().isIntersectionRule() || HRCollUtil.isEmpty(signCards)) {
            return null;
        }
        String takeCardRule = mustSignInfo.getTakeCardRule();
        int index = entryList.indexOf(entry);
        boolean firstEntry = index == 0;
        boolean lastEntry = index == entryList.size() - 1;
        // The first entry needs EARLIEST and the last needs LATEST. A middle entry passes these
        // checks but matches neither branch at the end, so it gets null.
        if ((firstEntry && !TaskCardModeEnum.EARLIEST.getCode().equals(takeCardRule)) ||
                (lastEntry && !TaskCardModeEnum.LATEST.getCode().equals(takeCardRule))) {
            return null;
        }
        // The neighbouring segment on the handover side must also use an intersection rule.
        if (firstEntry && (null == matchVo.getPreTakeCardRule() || !matchVo.getPreTakeCardRule().isIntersectionRule())) {
            return null;
        }
        if (lastEntry && (null == matchVo.getNextTakeCardRule() || !matchVo.getNextTakeCardRule().isIntersectionRule())) {
            return null;
        }

        // The first entry is handled only when the current rule does not share cards. The last
        // entry is handled only when the next rule does not share cards.
        if (!matchVo.getTakeCardRule().isCardShare() && firstEntry) {
            // 首必签点，当前取卡规则不共享卡
            return getOnIntersectionSignCard(matchVo, taskVo, signCards, shiftVo);
        } else if (matchVo.getNextTakeCardRule() != null && !matchVo.getNextTakeCardRule().isCardShare() &&
                matchVo.getNextTakeCardRule().isIntersectionRule() && lastEntry) {
            // 末必签点，下一个取卡规则不共享卡且为交接规则
            return getOffIntersectionSignCard(matchVo, taskVo, signCards, shiftVo);
        }
        return null;
    }

    /**
     * 获取下班交接卡
     *
     * @param matchVo    匹配数据
     * @param taskVo     考勤任务数据
     * @param signCards  刷卡记录
     * @return 下班交接卡
     */
    private static SignCard getOffIntersectionSignCard(MatchVo matchVo, MatchTaskVo taskVo, List<SignCard> signCards, ShiftVo shiftVo) {
        // 获取与下一个段的交接范围，可能跨天
        TakeCardRangeVo range = getNextOnRange(matchVo, taskVo, shiftVo);
        // Without a handover range toward the next segment, no handover card exists.
        if (null == range) {
            return null;
        }
        //下一天已有进点且落在交接范围之前时，不再匹配交集点
        Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getEmployeeId());
        // The point-tag map is keyed by employee, then date, then "start" or "end".
        if (null != tagMap) {
            // The next day's logged "start" point blocks the handover when it is earlier than
            // either the next range end or the current range end.
            Map<String, PointTagLog> map = tagMap.get(matchVo.getLocalDate().plusDays(1));
            if (null != map) {
                PointTagLog start = map.get("start");
                if (null != start) {
                    //下一天的进点早于下一段交接范围结束或早于当前交接范围结束，无法进行交集匹配
                    if ((null != range.getNextRangeEnd() && start.getMultiPointUtc().isBefore(range.getNextRangeEnd()))
                            || start.getMultiPointUtc().isBefore(range.getRangeEnd())) {
                        return null;
                    }
                }

            }
        }

        // 当前段下班卡集合
        List<SignCard> curSignCards = signCards.stream()
                .filter(signCard -> null != signCard.getSignPointUtc() && signCard.getSignPointUtc().compareTo(range.getRangeStart()) >= 0
                        && signCard.getSignPointUtc().compareTo(range.getRangeEnd()) <= 0)
                .collect(Collectors.toList());

        // 无交接卡 || 当前段下班卡小于两张
        if (HRCollUtil.isEmpty(curSignCards) || curSignCards.size() < 2) {
            // Candidates are cards within [rangeStart, rangeEnd] inclusive, and fewer than two of
            // them means no handover.
            return null;
        }

        //交接时间范围内存在继续刷卡
        if (null != range.getNextRangeStart() && null != range.getNextRangeEnd()) {
            // All of the match's cards, not just the legal ones, are checked within the next
            // segment's range, ignoring any tagged "off" in any letter case.
            List<SignCard> nextSignCards = null != matchVo.getAllSignCards() ? matchVo.getAllSignCards().stream()
                    .filter(signCard -> null != signCard.getSignPointUtc()
                            && signCard.getSignPointUtc().compareTo(range.getNextRangeStart()) >= 0
                            && signCard.getSignPointUtc().compareTo(range.getNextRangeEnd()) <= 0
                            && !HRStringUtils.equalsIgnoreCase("off", signCard.getAccessTag()))
                    .collect(Collectors.toList()) : Collections.emptyList();
            // If such cards exist, the plugin decides. With no plugin the answer is false and the
            // handover is dropped. If there are no such cards, matching goes on.
            if (HRCollUtil.isNotEmpty(nextSignCards)) {
                boolean needIntersection = processIntersectionExt(taskVo, nextSignCards, matchVo);
                if (!needIntersection) {
                    return null;
                }
            }
        }

        // 获取匹配的交接下班卡
        return getNextIntersectionSignCardOffShift(curSignCards, matchVo, taskVo);
    }

    private static boolean processIntersectionExt(MatchTaskVo taskVo, List<SignCard> nextSignCards, MatchVo matchVo) {
        // The default is false, so with no plugin any punch in the next range prevents the
        // handover.
        boolean needIntersection = false;
        //交接匹配扩展
        if (taskVo.getIntersectionExtPluginProxy().hasPlugin()) {
            // Each card is wrapped for the extension plugin.
            List<SignCardExt> signCardExtList = new ArrayList<>(nextSignCards.size());
            for (SignCard signCard : nextSignCards) {
                SignCardExtImpl signCardExt = new SignCardExtImpl(signCard);
                signCardExtList.add(signCardExt);
            }
            CardMatchTaskVoExtImpl taskVoExtImpl = new CardMatchTaskVoExtImpl(taskVo);
            // nextOffShift is true only when a next shift exists, is off, and reports
            // getOffNonPlan as true.
            boolean nextOffShift = (null != matchVo.getNextShift() && matchVo.getNextShift().isOff() && matchVo.getNextShift().getOffNonPlan());
            LocalDateTime nextMustSignFirst = CardMatchHelper.getNextShiftMustFirst(matchVo);
            MatchVoExtImpl matchVoExtImpl = new MatchVoExtImpl(matchVo, nextOffShift, nextMustSignFirst);
            BeforeCardMatchIntersectionEventArgs param = new BeforeCardMatchIntersectionEventArgs(taskVoExtImpl, matchVoExtImpl, signCardExtList);
            // The plugin sets its decision on param, which is read once the call returns.
            taskVo.getIntersectionExtPluginProxy().invokeReplace(extPlugin -> beforeIntersectionLog(param, extPlugin));
            needIntersection = param.isNeedIntersection();
        }
        return needIntersection;
    }

    /**
     * 获取上班交接卡
     *
     * @param matchVo     匹配数据
     * @param taskVo      考勤任务数据
     * @param signCards   刷卡记录
     * @param shiftVo     班次
     * @return 上班交接卡
     */
    private static SignCard getOnIntersectionSignCard(MatchVo matchVo, MatchTaskVo taskVo, List<SignCard> signCards, ShiftVo shiftVo) {
        // 获取与前一个段的交接范围，可能跨天
        TakeCardRangeVo range = getPreOutRange(matchVo, taskVo);
        // Without a handover range toward the previous segment, no handover card exists.
        if (null == range) {
            return null;
        }

        //前一天已有出点且落在交接范围之后时，不再匹配交集点，避免点位交换
        Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getEmployeeId());
        if (null != tagMap) {
            // The previous day's logged "end" point blocks the handover when it is later than
            // either the previous range start or the current range start, which keeps the two
            // days' points from swapping.
            Map<String, PointTagLog> map = tagMap.get(matchVo.getLocalDate().minusDays(1));
            if (null != map) {
                PointTagLog end = map.get("end");
                if (null != end) {
                    //前一天的出点晚于前一段交接范围开始或晚于当前交接范围开始，无法进行交集匹配
                    if ((null != range.getPreRangeStart() && end.getMultiPointUtc().isAfter(range.getPreRangeStart()))
                            || end.getMultiPointUtc().isAfter(range.getRangeStart())) {
                        return null;
                    }
                }

            }
        }
        // 交接卡集合
        List<SignCard> curSignCards = signCards.stream()
                .filter(signCard -> null != signCard.getSignPointUtc() && signCard.getSignPointUtc().compareTo(range.getRangeStart()) >= 0
                        && signCard.getSignPointUtc().compareTo(range.getRangeEnd()) <= 0)
                .collect(Collectors.toList());

        //去掉前一班次最后实际刷卡点之前的卡
        if (null != shiftVo.getPreActualSignLast()) {
            // Cards earlier than the previous shift's last actual punch are dropped. Null times
            // were already removed by the range filter above.
            curSignCards = curSignCards.stream().filter(signCard -> !signCard.getSignPointUtc().isBefore(shiftVo.getPreActualSignLast()))
                    .collect(Collectors.toList());
        }

        // 无交接卡 || 交接卡小于两张
        if (HRCollUtil.isEmpty(curSignCards) || curSignCards.size() < 2) {
            // As for the off side, at least two candidates must remain before the overload picks
            // the handover card.
            return null;
        }
        // 获取匹配的交接上班卡
        return getOnIntersectionSignCard(curSignCards, matchVo, taskVo, range, shiftVo);
    }

    /*
     * Chooses clock cards for a rest-shift day under the intersection take-card rule, where the card
     * window of a day overlaps the window of the day before or after it. getOffSignCardByIntersection
     * is the entry point: on the first pass it works against the previous day, and on the last pass
     * against the next day. Each side builds a TakeCardRangeVo from the overlap of the two days'
     * windows, keeps the cards inside it, and splits them at the widest gap between adjacent cards. A
     * card that belongs to the neighbouring day is written into the offSignMap or onSignMap held on
     * MatchTaskVo. The pointTagMap, workStartMap and vaBillMap on MatchTaskVo are only read.
     */

	/**
	 * 相交取卡规则下的休息班取卡：第一次(n=0)取与前一天相交区间内的卡，最后一次(n=1)取与后一天相交区间内的卡
	 *
	 * @param wholeSignCards 时间段内全部打卡数据
	 * @param n  第n次处理
	 */
	private static SignCard getOffSignCardByIntersection(List<SignCard> wholeSignCards, MatchVo matchVo,
														 MatchTaskVo taskVo, int n, LocalDateTime minUtc, ShiftVo shiftVo) {
		// 当前取卡规则必须为相交规则
		if (!matchVo.getTakeCardRule().isIntersectionRule()) {
			return null;
		}
		// Any n other than 0 or 1 matches neither branch below, so the method returns null.
		boolean isFirstSignCard = n == 0;
		boolean isLastSignCard = n == 1;

		List<SignCard> signList = wholeSignCards;
		if (null != minUtc) {
			// The comparison is strict, so a card exactly at minUtc is dropped along with every
			// earlier card.
			signList = signList.stream().filter(signCard -> signCard.getSignPointUtc().isAfter(minUtc)).collect(Collectors.toList());
		}

		// Only one branch can apply per pass because n is either 0 or 1. The first branch tests
		// the current rule's card sharing, and the second tests the next day's rule.
		if (!matchVo.getTakeCardRule().isCardShare() && (null != matchVo.getPreTakeCardRule() && matchVo.getPreTakeCardRule().isIntersectionRule()) && isFirstSignCard) {
			return getOnSignCardByIntersectionOffShift(matchVo,taskVo,signList,shiftVo);
		} else if (null != matchVo.getNextTakeCardRule() && !matchVo.getNextTakeCardRule().isCardShare() && matchVo.getNextTakeCardRule().isIntersectionRule() && isLastSignCard) {
			return getOffSignCardByIntersectionOffShift(matchVo, taskVo, signList);
		}
		return null;
	}

	/**
	 * Picks the current day's off card from the window it shares with the next day, and may hand
	 * the later card of the split to the next day.
	 */
	private static SignCard getOffSignCardByIntersectionOffShift(MatchVo matchVo, MatchTaskVo taskVo, List<SignCard> signCards) {
		TakeCardRangeVo takeCardRangeVo = getOffNextOnRange(matchVo, taskVo);
		if(null == takeCardRangeVo){
			return null;
		}
		// pointTagMap is keyed by employee and then by date, and each date holds "start" and "end"
		// tags.
		Map<LocalDate, Map<String,PointTagLog>> localDateStartEndMap = taskVo.getPointTagMap().get(matchVo.getEmployeeId());
		if(null != localDateStartEndMap){
			Map<String,PointTagLog> startEndTagMap = localDateStartEndMap.get(matchVo.getLocalDate().plusDays(1));
			if(null != startEndTagMap){
				PointTagLog startSignLog = startEndTagMap.get("start");
				// If the next day's recorded start point already falls before the end of the next
				// range (when one exists) or before this range's end, this method yields no card.
				if(null != startSignLog && ((null != takeCardRangeVo.getNextRangeEnd() && startSignLog.getMultiPointUtc().isBefore(takeCardRangeVo.getNextRangeEnd())) || startSignLog.getMultiPointUtc().isBefore(takeCardRangeVo.getRangeEnd()))){
					return null;
				}
			}
		}
		// Both bounds of the range are inclusive, and cards without a UTC point are skipped.
		List<SignCard> curSignCards = signCards.stream().filter(signCard -> null != signCard.getSignPointUtc() &&
				signCard.getSignPointUtc().compareTo(takeCardRangeVo.getRangeStart()) >= 0 &&
				signCard.getSignPointUtc().compareTo(takeCardRangeVo.getRangeEnd()) <= 0).collect(Collectors.toList());
		// At least two cards are needed, because the split gives one card to each day.
		if (HRCollUtil.isEmpty(curSignCards) || curSignCards.size() < 2) {
			return null;
		}
		// A next-range check runs only when both next-range bounds are set. When it finds cards in
		// that range, processIntersectionExt must approve them or the match is abandoned.
		if(null != takeCardRangeVo.getNextRangeStart() && null != takeCardRangeVo.getNextRangeEnd()){
			List<SignCard> nextSignCards = null != matchVo.getAllSignCards() ? matchVo.getAllSignCards().stream()
					.filter(signCard -> null != signCard.getSignPointUtc() &&
							signCard.getSignPointUtc().compareTo(takeCardRangeVo.getNextRangeStart()) >= 0 &&
							signCard.getSignPointUtc().compareTo(takeCardRangeVo.getNextRangeEnd()) <= 0).collect(Collectors.toList()) : Collections.emptyList();
			if(HRCollUtil.isNotEmpty(nextSignCards)){
				boolean needIntersection = processIntersectionExt(taskVo, nextSignCards, matchVo);
				if(!needIntersection){
					return null;
				}
			}
		}
		return getNextIntersectionSignCardOffShift(curSignCards, matchVo, taskVo);
	}

	/**
	 * Mirrors the next-day path. It builds the window shared with the previous day and returns the
	 * current day's on card.
	 */
	private static SignCard getOnSignCardByIntersectionOffShift(MatchVo matchVo, MatchTaskVo taskVo, List<SignCard> signCards, ShiftVo shiftVo) {
		TakeCardRangeVo takeCardRangeVo = getOffPreOutRange(matchVo,taskVo);
		if(null == takeCardRangeVo){
			return null;
		}
		Map<LocalDate, Map<String,PointTagLog>> localDateStartEndMap = taskVo.getPointTagMap().get(matchVo.getEmployeeId());
		if(null != localDateStartEndMap){
			// Reads the previous day's tags, so the lookup key is the match date minus one day.
			Map<String,PointTagLog> startEndTagMap = localDateStartEndMap.get(matchVo.getLocalDate().minusDays(1));
			if(null != startEndTagMap){
				PointTagLog endSignLog = startEndTagMap.get("end");
				// A previous-day end point later than the pre-range start or the range start means
				// the overlap has already been used, so no card is taken.
				if(null != endSignLog && ((null != takeCardRangeVo.getPreRangeStart() && endSignLog.getMultiPointUtc().isAfter(takeCardRangeVo.getPreRangeStart())) || endSignLog.getMultiPointUtc().isAfter(takeCardRangeVo.getRangeStart()))){
					return null;
				}
			}
		}
		List<SignCard> curSignCards = signCards.stream().filter(signCard -> null != signCard.getSignPointUtc() &&
				signCard.getSignPointUtc().compareTo(takeCardRangeVo.getRangeStart()) >= 0 &&
				signCard.getSignPointUtc().compareTo(takeCardRangeVo.getRangeEnd()) <= 0).collect(Collectors.toList());

		// Cards earlier than the previous shift's last actual card are dropped, so a card already
		// given to the previous day is not reused.
		if(null != shiftVo.getPreActualSignLast()){
			curSignCards = curSignCards.stream().filter(s -> !s.getSignPointUtc().isBefore(shiftVo.getPreActualSignLast())).collect(Collectors.toList());
		}

		if (HRCollUtil.isEmpty(curSignCards) || curSignCards.size() < 2) {
			return null;
		}
		return getOnIntersectionSignCard(curSignCards,matchVo, taskVo, takeCardRangeVo, shiftVo);
	}

	/**
	 * Splits the overlap cards into the previous day's off card and today's on card, and returns
	 * today's on card.
	 */
	private static SignCard getOnIntersectionSignCard(List<SignCard> curSignCards, MatchVo matchVo,
													  MatchTaskVo taskVo, TakeCardRangeVo takeCardRangeVo, ShiftVo shiftVo) {
		// With exactly two cards, the first becomes yesterday's off card and the second today's on
		// card. The pair is refused if their access tags say the reverse.
		if (curSignCards.size() == 2) {
			SignCard signCard1 = curSignCards.get(0);
			SignCard signCard2 = curSignCards.get(1);
			if (HRStringUtils.equalsIgnoreCase("off", signCard2.getAccessTag()) ||HRStringUtils.equalsIgnoreCase("on", signCard1.getAccessTag())) {
				return null;
			}
			Map<LocalDate, SignCard> offSignCard = new HashMap<>(2);
			offSignCard.put(matchVo.getLocalDate().minusDays(1), signCard1);
			// put replaces any date map already stored for this employee, so only this single
			// entry survives. The three-or-more path below writes nothing here.
			taskVo.getOffSignMap().put(matchVo.getEmployeeId(), offSignCard);
			return signCard2;
		} else if (curSignCards.size() < 3){
			return null;
		}

		// 取相邻两张卡间隔最大的一组，前一张为前一天下班卡，后一张为当天上班卡
		SignCard sign1 = null;
		SignCard sign2 = null;
		long diffSecond = 0;
		// Scans adjacent pairs, skipping any pair whose first card is tagged "on" or whose second
		// card is tagged "off". Because the test is gapSecond < diffSecond, an equal gap replaces the
		// earlier pick, so the later pair wins ties. Example: if the computed gaps are 600 and
		// 38,700 seconds, the second pair is kept and its later card is returned.
		for (int i = 0; i < curSignCards.size() - 1; i++) {
			SignCard signCard1 = curSignCards.get(i);
			if (i >= curSignCards.size() - 1 || HRStringUtils.equalsIgnoreCase("on", signCard1.getAccessTag())) {
				continue;
			}
			SignCard signCard2 = curSignCards.get(i + 1);
			long gapSecond = WTCDateUtils.calcDuringSecond(signCard1.getSignPointUtc(), signCard2.getSignPointUtc());
			if (gapSecond < diffSecond || HRStringUtils.equalsIgnoreCase("off", signCard2.getAccessTag())) {
				continue;
			}
			sign1 = signCard1;
			sign2 = signCard2;
			diffSecond = gapSecond;
		}
		if (null == sign1) {
			return null;
		}
		return sign2;
	}

	/**
	 * The next-day counterpart of getOnIntersectionSignCard. It returns the earlier card of the
	 * widest pair as today's off card.
	 */
	private static SignCard getNextIntersectionSignCardOffShift(List<SignCard> curSignCards, MatchVo matchVo,
														 MatchTaskVo taskVo){
		if (curSignCards.size() == 2) {
			SignCard signCard1 = curSignCards.get(0);
			SignCard signCard2 = curSignCards.get(1);
			if (HRStringUtils.equalsIgnoreCase("off", signCard2.getAccessTag()) ||HRStringUtils.equalsIgnoreCase("on", signCard1.getAccessTag())) {
				return null;
			}
			// With two cards, the second is stored as the next day's on card under the date plus
			// one day, replacing any map already held for this employee.
			Map<LocalDate, SignCard> onSignCard = new HashMap<>(2);
			onSignCard.put(matchVo.getLocalDate().plusDays(1), signCard2);
			taskVo.getOnSignMap().put(matchVo.getEmployeeId(), onSignCard);
			return curSignCards.get(0);
		} else if (curSignCards.size() < 3){
			return null;
		}

		// 取相邻两张卡间隔最大的一组，前一张为当天下班卡，后一张为后一天上班卡
		SignCard sign1 = null;
		SignCard sign2 = null;
		long diffSecond = 0;
		for (int i = 0; i < curSignCards.size() - 1; i++) {
			SignCard signCard1 = curSignCards.get(i);
			if (i >= curSignCards.size() - 1 || HRStringUtils.equalsIgnoreCase("on", signCard1.getAccessTag())) {
				continue;
			}
			SignCard signCard2 = curSignCards.get(i + 1);
			long gapSecond = WTCDateUtils.calcDuringSecond(signCard1.getSignPointUtc(), signCard2.getSignPointUtc());
			if (gapSecond < diffSecond || HRStringUtils.equalsIgnoreCase("off", signCard2.getAccessTag())) {
				continue;
			}
			sign1 = signCard1;
			sign2 = signCard2;
			diffSecond = gapSecond;
		}
		// sign1 and sign2 are always set together, so this check behaves the same as testing
		// sign1.
		if (null == sign2) {
			return null;
		}
		return sign1;
	}

	/**
	 * Builds the window where today's first must-sign point overlaps the previous day's window,
	 * used for working shifts.
	 */
	private static TakeCardRangeVo getPreOutRange(MatchVo matchVo, MatchTaskVo taskVo) {
		if (null == matchVo.getPreShift()) {
			return null;
		}
		// The first entry of the must-sign list is treated as the first must-sign point of the
		// day.
		List<MustSignInfoVo> mustList = CardMatchHelper.getShiftMustSignList(matchVo.getShift().getShiftDetailList(), matchVo.getTakeCardRule().getTimeSeqList(),
				matchVo.getLocalDate());
		if (HRCollUtil.isEmpty(mustList)) {
			return null;
		}
		MustSignInfoVo curInfo = mustList.get(0);
		// This mutates the entry returned by the helper, setting its UTC point to the local point
		// minus timeDiff hours.
		curInfo.setAbsoluteSignUtc(curInfo.getAbsoluteSign().minusHours(matchVo.getTimeDiff()));
		curInfo.setTimeDiff(matchVo.getTimeDiff());
		// If an attendance bill covers this must-sign point, no shared window is built.
		boolean vaCoversFirstPoint = checkVaCoverMustPoint(curInfo, taskVo, matchVo);
		if (vaCoversFirstPoint) {
			return null;
		}
		LocalDateTime curStart = curInfo.getStartBeforeScope();
		LocalDateTime curEnd = curInfo.getStartAfterScope();
		// When the previous shift is an unplanned off shift, its window comes from genOffRangeVo
		// for the previous day and is clamped so it ends no later than today's must-sign UTC
		// point.
		if (matchVo.getPreShift().isOff() && matchVo.getPreShift().getOffNonPlan()) {
			OffRangeVo offRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.PREVIOUS_DAY.refDay, matchVo, taskVo);
			if (offRangeVo.getRangeEnd().isAfter(curInfo.getAbsoluteSignUtc())) {
				offRangeVo.setRangeEnd(curInfo.getAbsoluteSignUtc());
			}
			Map<LocalDate, LocalDateTime> map = taskVo.getWorkStartMap().get(matchVo.getEmployeeId());
			// When the previous day has a recorded work start, the window must begin at least one
			// second after it.
			if (null != map && null != map.get(matchVo.getLocalDate().minusDays(1))
					&& offRangeVo.getRangeStart().isBefore(map.get(matchVo.getLocalDate().minusDays(1)))) {
				offRangeVo.setRangeStart(map.get(matchVo.getLocalDate().minusDays(1)).plusSeconds(1));
			}
			// The overlap is the later of the two starts and the earlier of the two ends. An empty
			// or zero-length overlap returns null.
			LocalDateTime start = curStart.isAfter(offRangeVo.getRangeStart()) ? curStart : offRangeVo.getRangeStart();
			LocalDateTime end = curEnd.isBefore(offRangeVo.getRangeEnd()) ? curEnd : offRangeVo.getRangeEnd();

			if (end.isAfter(start)) {
				TakeCardRangeVo rangeVo = new TakeCardRangeVo();
				// The part of the previous window before the overlap becomes the pre range, and
				// the part of the current window after it becomes the out range. Each piece is
				// offset by one second so it does not touch the overlap.
				if (offRangeVo.getRangeStart().isBefore(start)) {
					rangeVo.setPreRangeStart(offRangeVo.getRangeStart());
					rangeVo.setPreRangeEnd(start.minusSeconds(1));
				}
				if (end.isBefore(curEnd)) {
					rangeVo.setRangeOutStart(end.plusSeconds(1));
					rangeVo.setRangeOutEnd(curEnd);
				}
				rangeVo.setRangeStart(start);
				rangeVo.setRangeEnd(end);
				return rangeVo;
			}
			return null;
		}
		return genNotOffPreOutRange(matchVo, taskVo, curInfo);
	}

	/**
	 * Intersects the previous shift's last off window with today's first on window. Example: if
	 * the previous off window is 21:00–04:00 with its point at 22:00, and the current on window is
	 * 03:00–07:00 with its point at 06:00, the overlap is 03:00–04:00. The pre range is then
	 * 21:00–03:59:59 and the out range is 04:00:01–07:00.
	 */
	private static TakeCardRangeVo genNotOffPreOutRange(MatchVo matchVo, MatchTaskVo taskVo, MustSignInfoVo curInfo) {
		LocalDateTime curStart = curInfo.getStartBeforeScope();
		LocalDateTime curEnd = curInfo.getStartAfterScope();
		List<MustSignInfoVo> preMustList = CardMatchHelper.getShiftMustSignList(matchVo.getPreShift().getShiftDetailList(), matchVo.getPreTakeCardRule().getTimeSeqList(),
				matchVo.getLocalDate().minusDays(1));
		if (HRCollUtil.isEmpty(preMustList)) {
			return null;
		}
		MustSignInfoVo preInfo = preMustList.get(preMustList.size() - 1);
		// Only a previous off point that takes the latest card can share a window. Any other card
		// mode returns null.
		if (!TaskCardModeEnum.LATEST.getCode().equals(preInfo.geteTakeCardRule())) {
			return null;
		}
		// 以当前点的时区计算，减去时间差后的首次可取卡时间和结束时间
		preInfo.setAbsoluteSignUtc(preInfo.getAbsoluteSign().minusHours(matchVo.getPreTimeDiff()));
		preInfo.setTimeDiff(matchVo.getPreTimeDiff());
		LocalDateTime preStart = preInfo.getEndBeforeScope();
		LocalDateTime preEnd = preInfo.getEndAfterScope();
		// 左边界要考虑上下班之间间隙，不能超过两个班之间间隙
		if (preEnd.isAfter(curInfo.getAbsoluteSignUtc())) {
			// The previous window may not extend past today's must-sign point, and the current
			// window may not start before the previous must-sign point.
			preEnd = curInfo.getAbsoluteSignUtc();
		}
		if (curStart.isBefore(preInfo.getAbsoluteSignUtc())) {
			curStart = preInfo.getAbsoluteSignUtc();
		}
		if (preMustList.size() > 1) {
			// When the previous shift has an earlier must-sign point, the previous window starts
			// no sooner than one second after that point.
			MustSignInfoVo preInfoPre = preMustList.get(preMustList.size() - 2);
			preInfoPre.setAbsoluteSignUtc(preInfoPre.getAbsoluteSign().minusHours(matchVo.getPreTimeDiff()));
			preInfoPre.setTimeDiff(matchVo.getPreTimeDiff());
			if (preStart.isBefore(preInfoPre.getAbsoluteSignUtc())) {
				preStart = preInfoPre.getAbsoluteSignUtc().plusSeconds(1);
			}
		}
		LocalDateTime start = curStart.isAfter(preStart) ? curStart : preStart;
		LocalDateTime end = curEnd.isBefore(preEnd) ? curEnd : preEnd;
		if (end.isAfter(start)) {
			TakeCardRangeVo rangeVo = new TakeCardRangeVo();
			if (preStart.isBefore(start)) {
				rangeVo.setPreRangeStart(preStart);
				rangeVo.setPreRangeEnd(start.minusSeconds(1));
			}
			if (end.isBefore(curEnd)) {
				rangeVo.setRangeOutStart(end.plusSeconds(1));
				rangeVo.setRangeOutEnd(curEnd);
			}
			rangeVo.setRangeStart(start);
			rangeVo.setRangeEnd(end);
			return rangeVo;
		}
		return null;
	}

	/**
	 *  校验假勤业务数据是否覆盖最早卡/最晚卡
	 */
	private static boolean checkVaCoverMustPoint(MustSignInfoVo mustInfo, MatchTaskVo taskVo, MatchVo matchVo) {
		// Bills are looked up by attendance file id, and the method returns true as soon as any
		// entry covers the point.
		List<VaBillWithTimeVo> vaBills = taskVo.getVaBillMap().get(matchVo.getAttFileBoId());
		if (HRCollUtil.isEmpty(vaBills)) {
			return false;
		}
		for (VaBillWithTimeVo vo : vaBills) {
			List<VaBillEntryEntityValidVo> entryList = vo.getEntryEntities();
			if (HRCollUtil.isEmpty(entryList)) {
				continue;
			}
			boolean isVaCoverMustPoint = checkVaEntryCoverMustPoint(entryList, mustInfo);
			if (isVaCoverMustPoint) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 校验单个假勤业务数据是否覆盖最早卡/最晚卡
	 */
	private static boolean checkVaEntryCoverMustPoint(List<VaBillEntryEntityValidVo> entryList, MustSignInfoVo mustInfo) {
		// Compares the local absolute sign time, not the UTC value.
		Date mustPoint = WTCDateUtils.toDate(mustInfo.getAbsoluteSign());
		for(VaBillEntryEntityValidVo subVo : entryList){
			List<VaEntryValidTimeVo> subList = subVo.getVaEntryValidTimeVoList();
			if (HRCollUtil.isEmpty(subList)) {
				continue;
			}
			for(VaEntryValidTimeVo validTimeVo : subList){
				// Validity spans without both bounds are ignored.
				if(null == validTimeVo.getStartDateTime() || null == validTimeVo.getEndDateTime()){
					continue;
				}
				Date vaStart = WTCDateUtils.cutDateSecondAndMillisecond(validTimeVo.getStartDateTime());
				Date vaEnd = WTCDateUtils.cutDateSecondAndMillisecond(validTimeVo.getEndDateTime());
				// Coverage is inclusive at both ends after cutDateSecondAndMillisecond trims the
				// bounds.
				if(!vaStart.after(mustPoint) && !vaEnd.before(mustPoint)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds the overlap between today's rest-day window and the previous day's window, using the
	 * same construction as getPreOutRange.
	 */
	private static TakeCardRangeVo getOffPreOutRange(MatchVo matchVo, MatchTaskVo taskVo) {
		if (null == matchVo.getPreShift()) {
			return null;
		}
		// Today's rest-day window comes from genOffRangeVo with the current-day reference.
		OffRangeVo offRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.CURRENT_DAY.refDay, matchVo,taskVo);
		LocalDateTime curStart = offRangeVo.getRangeStart();
		LocalDateTime curEnd = offRangeVo.getRangeEnd();
		// When the previous shift is an unplanned off shift, the two off windows are intersected
		// directly, and the previous window's start is moved past the previous day's work start if
		// that start is recorded.
		if (matchVo.getPreShift().isOff() && matchVo.getPreShift().getOffNonPlan()) {
			OffRangeVo preOffRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.PREVIOUS_DAY.refDay, matchVo,taskVo);
			Map<LocalDate, LocalDateTime> map = taskVo.getWorkStartMap().get(matchVo.getEmployeeId());
			if (null != map && null != map.get(matchVo.getLocalDate().minusDays(1))
					&& preOffRangeVo.getRangeStart().isBefore(map.get(matchVo.getLocalDate().minusDays(1)))) {
				preOffRangeVo.setRangeStart(map.get(matchVo.getLocalDate().minusDays(1)).plusSeconds(1));
			}
			LocalDateTime start = curStart.isAfter(preOffRangeVo.getRangeStart()) ? curStart : preOffRangeVo.getRangeStart();
			LocalDateTime end = curEnd.isBefore(preOffRangeVo.getRangeEnd()) ? curEnd : preOffRangeVo.getRangeEnd();
			// An overlap of zero length or less means the days share no window, so null is
			// returned.
			if (end.isAfter(start)) {
				TakeCardRangeVo rangeVo = new TakeCardRangeVo();
				if (preOffRangeVo.getRangeStart().isBefore(start)) {
					rangeVo.setPreRangeStart(preOffRangeVo.getRangeStart());
					rangeVo.setPreRangeEnd(start.minusSeconds(1));
				}
				if (end.isBefore(curEnd)) {
					rangeVo.setRangeOutStart(end.plusSeconds(1));
					rangeVo.setRangeOutEnd(curEnd);
				}
				rangeVo.setRangeStart(start);
				rangeVo.setRangeEnd(end);
				return rangeVo;
			}
			return null;
		}
		// In every other case the range is delegated to genNotOffPreOutRangeOffShift together with
		// today's off window.
		return genNotOffPreOutRangeOffShift(matchVo, taskVo, offRangeVo);
	}

    /*
     * Works out the card-taking windows where one day's range meets the neighbouring day's range, for
     * card matching. Each method takes the current day's window, either a rest range or the scopes
     * around its last must point, and converts the neighbour shift's relevant must points to UTC by
     * subtracting hours of time difference. It then clamps both windows against those points and
     * intersects them. A non-empty overlap comes back as a TakeCardRangeVo holding the shared range
     * plus the leftover neighbour-day part and the current day's outside part; no overlap or an
     * inapplicable rule gives null. The UTC points and time differences are written back onto the
     * MustSignInfoVo entries that are read.
     */

    /**
     * 当日休息范围与前日班次末卡点范围的公共取卡范围
     */
    private static TakeCardRangeVo genNotOffPreOutRangeOffShift(MatchVo matchVo, MatchTaskVo taskVo, OffRangeVo offRangeVo) {
        // The current day is a rest day here, so its window comes straight from the off range and
        // is then narrowed against the previous day's last must point.
        LocalDateTime curStart = offRangeVo.getRangeStart();
        LocalDateTime curEnd = offRangeVo.getRangeEnd();

        // Previous shift must points are built for the previous calendar date; with none there is
        // nothing to share and null is returned.
        List<MustSignInfoVo> preMustList = CardMatchHelper.getShiftMustSignList(matchVo.getPreShift().getShiftDetailList(),
                matchVo.getPreTakeCardRule().getTimeSeqList(), matchVo.getLocalDate().minusDays(1));
        if (HRCollUtil.isEmpty(preMustList)) {
            return null;
        }
        // Only the previous day's last point matters, and only when its end rule is LATEST; any
        // other mode returns null.
        MustSignInfoVo preInfo = preMustList.get(preMustList.size() - 1);
        if (!TaskCardModeEnum.LATEST.getCode().equals(preInfo.geteTakeCardRule())) {
            return null;
        }

        // Local point to UTC by subtracting the previous day's difference in hours, e.g. 18:00
        // with a difference of 8 becomes 10:00; the result is stored on the entry itself.
        preInfo.setAbsoluteSignUtc(preInfo.getAbsoluteSign().minusHours(matchVo.getPreTimeDiff()));
        preInfo.setTimeDiff(matchVo.getPreTimeDiff());

        // The last point's end-before and end-after scopes form the previous day's window.
        LocalDateTime preStart = preInfo.getEndBeforeScope();
        LocalDateTime preEnd = preInfo.getEndAfterScope();

        // 当日开始范围校正为前日utc卡点
        if (curStart.isBefore(preInfo.getAbsoluteSignUtc())) {
            curStart = preInfo.getAbsoluteSignUtc();
        }

        // 前日范围开始前日第二个卡点校正
        if (preMustList.size() > 1) {
            // With two or more points, the previous window may not reach the second-to-last UTC
            // point; it starts one second after it so that second stays with the earlier point.
            MustSignInfoVo preInfoPre = preMustList.get(preMustList.size() - 2);
            preInfoPre.setAbsoluteSignUtc(preInfoPre.getAbsoluteSign().minusHours(matchVo.getPreTimeDiff()));
            preInfoPre.setTimeDiff(matchVo.getPreTimeDiff());
            if (preStart.isBefore(preInfoPre.getAbsoluteSignUtc())) {
                preStart = preInfoPre.getAbsoluteSignUtc().plusSeconds(1);
            }
        }

        // 求出前日和当日的公共范围
        LocalDateTime start = curStart.isAfter(preStart) ? curStart : preStart;
        LocalDateTime end = curEnd.isBefore(preEnd) ? curEnd : preEnd;
        // Equal or inverted bounds mean no shared range, and null is returned below.
        if (end.isAfter(start)) {
            TakeCardRangeVo rangeVo = new TakeCardRangeVo();
            // 上日范围
            if (preStart.isBefore(start)) {
                // Part of the previous window before the overlap, ending one second early so the
                // ranges never share a boundary second; in the example 22:00 to 01:59:59.
                rangeVo.setPreRangeStart(preStart);
                rangeVo.setPreRangeEnd(start.minusSeconds(1));
            }
            // 当日超出范围
            if (end.isBefore(curEnd)) {
                // Remainder of the current window after the overlap, e.g. 06:00:01 to 23:59:59.
                rangeVo.setRangeOutStart(end.plusSeconds(1));
                rangeVo.setRangeOutEnd(curEnd);
            }

            rangeVo.setRangeStart(start);
            rangeVo.setRangeEnd(end);
            return rangeVo;
        }

        return null;
    }

    /**
     * 当日上规则和次日班次以及规则
     */
    private static TakeCardRangeVo getNextOnRange(MatchVo matchVo, MatchTaskVo taskVo, ShiftVo shiftVo) {
        // Without a next-day shift there is no neighbouring range to compare with.
        if (null == matchVo.getNextShift()) {
            return null;
        }
        // The current day is a working day, so its last must point on the match date anchors the
        // window.
        List<MustSignInfoVo> mustList = CardMatchHelper.getShiftMustSignList(matchVo.getShift().getShiftDetailList(),
                matchVo.getTakeCardRule().getTimeSeqList(), matchVo.getLocalDate());
        if (HRCollUtil.isEmpty(mustList)) {
            return null;
        }

        MustSignInfoVo curInfo = mustList.get(mustList.size() - 1);
        // Converted to UTC with the current day's difference and stored on the entry.
        curInfo.setAbsoluteSignUtc(curInfo.getAbsoluteSign().minusHours(matchVo.getTimeDiff()));
        curInfo.setTimeDiff(matchVo.getTimeDiff());

        // End-before and end-after scopes of the last point give the current window.
        LocalDateTime curStart = curInfo.getEndBeforeScope();
        LocalDateTime curEnd = curInfo.getEndAfterScope();
        //当日加班结束晚于当日末卡点时，按差值延长当日结束范围
        if(null != shiftVo.getOtEndLast() && shiftVo.getOtEndLast().isAfter(curInfo.getAbsoluteSignUtc())){
            // Example: last point 18:00 UTC and overtime ending 20:30 adds 9000 seconds to the end
            // scope; overtime ending at or before the point leaves it as is.
            Duration duration = Duration.between(curInfo.getAbsoluteSignUtc(), shiftVo.getOtEndLast());
            curEnd = curEnd.plusSeconds(duration.getSeconds());
        }

        // Only a next day that is both off and non-planned uses the rest-range path; every other
        // next day, planned rest included, goes to genNotOffNextOnRange.
        if (matchVo.getNextShift().isOff() && matchVo.getNextShift().getOffNonPlan()) {
            // 次天非计划休息的范围读取
            OffRangeVo nextOffRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.NEXT_DAY.refDay, matchVo, taskVo);

            // 检查下下日班次，如果下下日班次有定义，则修正次日范围结束边界
            Date nextNextDate = WTCDateUtils.getCustomDate(matchVo.getMatchDate(), 2);
            // Shift history lookup by attendance file BO id for the day after next; no shift, or
            // one that is itself a non-planned rest, leaves the next rest window unchanged.
            Optional<Shift> nextNextShiftOptional = taskVo.getDutyShift().getCurrShiftHis(matchVo.getAttFileBoId(), nextNextDate);
            if (nextNextShiftOptional.isPresent() && !nextNextShiftOptional.get().getOffNonPlan()) {
                Shift nextNextShift = nextNextShiftOptional.get();
                long ruleBoId = nextNextShift.getTakeCardRule().getId();
                // Rule versions are grouped by rule BO id; getDyDate picks the one for that date,
                // and null skips the correction.
                List<DynamicObject> ruleList = taskVo.getRuleMap().get(ruleBoId);
                DynamicObject nextNextTakeCardRuleDy = SignCardCommonService.getDyDate(ruleList, nextNextDate, true);
                if (null != nextNextTakeCardRuleDy) {
                    // That day's must points use its own rule version and the time difference
                    // fetched for that date, not the current day's.
                    TakeCardRule nextNextRule = setTakeCardRuleProperties(nextNextTakeCardRuleDy, matchVo);
                    List<MustSignInfoVo> shiftMustSignList = CardMatchHelper.getShiftMustSignList(nextNextShift.getShiftDetailList(),
                            nextNextRule.getTimeSeqList(), WTCDateUtils.toLocalDate(nextNextDate));
                    if (HRCollUtil.isNotEmpty(shiftMustSignList)) {
                        MustSignInfoVo infoVo = shiftMustSignList.get(0);
                        TimeZoneVo timeZoneVo = getTimeDiff(taskVo, WTCDateUtils.toLocalDate(nextNextDate), matchVo);
                        if (null != infoVo && null != timeZoneVo) {
                            infoVo.setAbsoluteSignUtc(infoVo.getAbsoluteSign().minusHours(timeZoneVo.getTimeDiff()));
                            // The next rest window may not run past the first UTC point of the day
                            // after next; only an earlier point shrinks it.
                            if (infoVo.getAbsoluteSignUtc().isBefore(nextOffRangeVo.getRangeEnd())) {
                                nextOffRangeVo.setRangeEnd(infoVo.getAbsoluteSignUtc());
                            }
                        }
                    }
                }
            }

            // 次日范围起点早于当日末卡点utc时，校正为当日末卡点utc
            if (nextOffRangeVo.getRangeStart().isBefore(curInfo.getAbsoluteSignUtc())) {
                nextOffRangeVo.setRangeStart(curInfo.getAbsoluteSignUtc());
            }

            // Overlap of the current last-point window and the next rest window: later start,
            // earlier end.
            LocalDateTime start = nextOffRangeVo.getRangeStart().isAfter(curStart) ? nextOffRangeVo.getRangeStart() : curStart;
            LocalDateTime end = curEnd.isBefore(nextOffRangeVo.getRangeEnd()) ? curEnd : nextOffRangeVo.getRangeEnd();

            if (end.isAfter(start)) {
                TakeCardRangeVo rangeVo = new TakeCardRangeVo();
                // 次日范围
                if (nextOffRangeVo.getRangeEnd().isAfter(end)) {
                    // Leftover of the next window after the overlap, starting one second later to
                    // keep the ranges disjoint.
                    rangeVo.setNextRangeStart(end.plusSeconds(1));
                    rangeVo.setNextRangeEnd(nextOffRangeVo.getRangeEnd());
                }
                // 超出范围
                if (start.isAfter(curStart)) {
                    // Part of the current window before the overlap becomes the out range, ending
                    // one second before it.
                    rangeVo.setRangeOutStart(curStart);
                    rangeVo.setRangeOutEnd(start.minusSeconds(1));
                }

                rangeVo.setRangeStart(start);
                rangeVo.setRangeEnd(end);
                return rangeVo;
            }

            return null;
        } else {
            // 次天班次处理
            return genNotOffNextOnRange(matchVo, taskVo, curInfo, curStart, curEnd);
        }
    }

    /**
     * Handles a working current day followed by a next day on the shift path, intersecting the
     * window around the current last point with the window around the next day's first point.
     * Returns null when the next shift has no must points, its first point's start rule is not
     * EARLIEST, checkVaCoverMustPoint reports that point covered, or the windows do not overlap.
     */
    private static TakeCardRangeVo genNotOffNextOnRange(MatchVo matchVo, MatchTaskVo taskVo, MustSignInfoVo curInfo, LocalDateTime curStart, LocalDateTime curEnd) {
        List<MustSignInfoVo> nextMustList = CardMatchHelper.getShiftMustSignList(matchVo.getNextShift().getShiftDetailList(),
                matchVo.getNextTakeCardRule().getTimeSeqList(), matchVo.getLocalDate().plusDays(1));
        if (HRCollUtil.isEmpty(nextMustList)) {
            return null;
        }
        MustSignInfoVo nextInfo = nextMustList.get(0);

        if (!TaskCardModeEnum.EARLIEST.getCode().equals(nextInfo.getsTakeCardRule())) {
            return null;
        } else {
            // 次日首卡点被覆盖时不处理
            boolean vaCoversNextFirstPoint = checkVaCoverMustPoint(nextInfo, taskVo, matchVo);
            if (vaCoversNextFirstPoint) {
                return null;
            }
        }

        // UTC via the next day's difference, stored on the entry before any comparison.
        nextInfo.setAbsoluteSignUtc(nextInfo.getAbsoluteSign().minusHours(matchVo.getNextTimeDiff()));
        nextInfo.setTimeDiff(matchVo.getNextTimeDiff());

        // Start-before and start-after scopes of the first point form the next window.
        LocalDateTime nextStart = nextInfo.getStartBeforeScope();
        LocalDateTime nextEnd = nextInfo.getStartAfterScope();

        // 次日有加班时，按加班开始utc与次日首卡点utc的差值提前次日开始范围
        Map<Date, OtDutyDateStartEndTime> map = taskVo.getOtApplyMap().get(matchVo.getEmployeeId());
        if (!CollectionUtils.isEmpty(map) &&
                null != map.get(WTCDateUtils.toDate(matchVo.getLocalDate().plusDays(1)))) {
            OtDutyDateStartEndTime otApply = map.get(WTCDateUtils.toDate(matchVo.getLocalDate().plusDays(1)));
            if (null != otApply && otApply.getStartTime() != null) {
                LocalDateTime start = WTCDateUtils.toLocalDateTime(otApply.getStartTime());
                // Overtime start is shifted by the same next-day difference so it compares with
                // the UTC point.
                start = start.minusHours(matchVo.getNextTimeDiff());
                if (nextInfo.getAbsoluteSignUtc().isAfter(start)) {
                    // Example: first point 09:00 UTC and overtime from 07:00 pulls the next start
                    // back by 7200 seconds; overtime starting at or after the point changes
                    // nothing.
                    Duration duration = Duration.between(start, nextInfo.getAbsoluteSignUtc());
                    nextStart = nextStart.minusSeconds(duration.getSeconds());
                }
            }
        }

        // The current window may not pass the next day's first point, and the next window may not
        // start before the current last point, so neither side claims the other's point.
        if (curEnd.isAfter(nextInfo.getAbsoluteSignUtc())) {
            curEnd = nextInfo.getAbsoluteSignUtc();
        }

        if (nextStart.isBefore(curInfo.getAbsoluteSignUtc())) {
            nextStart = curInfo.getAbsoluteSignUtc();
        }

        // 次日结束范围校正为次日第二个utc卡点
        if (nextMustList.size() > 1) {
            MustSignInfoVo nextInfoNext = nextMustList.get(1);
            // Second point converted with the same next-day difference before it caps the next
            // window.
            nextInfoNext.setAbsoluteSignUtc(nextInfoNext.getAbsoluteSign().minusHours(matchVo.getNextTimeDiff()));
            nextInfoNext.setTimeDiff(matchVo.getNextTimeDiff());
            if (nextEnd.isAfter(nextInfoNext.getAbsoluteSignUtc())) {
                // 结束时间取第二个卡点的前一秒
                nextEnd = nextInfoNext.getAbsoluteSignUtc().minusSeconds(1);
            }
        }

        // Overlap of the two clamped windows: later start, earlier end.
        LocalDateTime start = nextStart.isAfter(curStart) ? nextStart : curStart;
        LocalDateTime end = curEnd.isBefore(nextEnd) ? curEnd : nextEnd;

        if (end.isAfter(start)) {
            TakeCardRangeVo rangeVo = new TakeCardRangeVo();
            // 次日范围
            if (nextEnd.isAfter(end)) {
                // Leftover of the next window after the overlap, starting one second later.
                rangeVo.setNextRangeStart(end.plusSeconds(1));
                rangeVo.setNextRangeEnd(nextEnd);
            }
            // 超出范围
            if (start.isAfter(curStart)) {
                // Part of the current window before the overlap is returned as the out range.
                rangeVo.setRangeOutStart(curStart);
                rangeVo.setRangeOutEnd(start.minusSeconds(1));
            }

            rangeVo.setRangeStart(start);
            rangeVo.setRangeEnd(end);
            return rangeVo;
        }

        return null;
    }

    /**
     * 休息日上规则并且次日班次以及规则
     */
    private static TakeCardRangeVo getOffNextOnRange(MatchVo matchVo, MatchTaskVo taskVo) {
        // A rest current day with no next shift yields null.
        if (null == matchVo.getNextShift()) {
            return null;
        }
        // 当日休息范围
        OffRangeVo offRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.CURRENT_DAY.refDay, matchVo, taskVo);

        // Current window is the whole rest range of the match date; there is no must point to
        // clamp it against.
        LocalDateTime curStart = offRangeVo.getRangeStart();
        LocalDateTime curEnd = offRangeVo.getRangeEnd();
        if (matchVo.getNextShift().isOff() && matchVo.getNextShift().getOffNonPlan()) {
            // 次日非计划休息范围
            OffRangeVo nextOffRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.NEXT_DAY.refDay, matchVo, taskVo);

            // 检查下下日班次，如果下下日班次有定义，则修正次日范围结束边界
            Date nextNextDate = WTCDateUtils.getCustomDate(matchVo.getMatchDate(), 2);
            // Same day-after-next correction as in getNextOnRange: the next rest window is capped
            // at that day's first UTC must point.
            Optional<Shift> nextNextShiftOptional = taskVo.getDutyShift().getCurrShiftHis(matchVo.getAttFileBoId(), nextNextDate);
            if (nextNextShiftOptional.isPresent() && !nextNextShiftOptional.get().getOffNonPlan()) {
                Shift nextNextShift = nextNextShiftOptional.get();
                long ruleBoId = nextNextShift.getTakeCardRule().getId();
                List<DynamicObject> ruleList = taskVo.getRuleMap().get(ruleBoId);
                DynamicObject nextNextTakeCardRuleDy = SignCardCommonService.getDyDate(ruleList, nextNextDate, true);
                if (null != nextNextTakeCardRuleDy) {
                    TakeCardRule nextNextRule = setTakeCardRuleProperties(nextNextTakeCardRuleDy, matchVo);
                    List<MustSignInfoVo> shiftMustSignList = CardMatchHelper.getShiftMustSignList(nextNextShift.getShiftDetailList(),
                            nextNextRule.getTimeSeqList(), WTCDateUtils.toLocalDate(nextNextDate));
                    if (HRCollUtil.isNotEmpty(shiftMustSignList)) {
                        MustSignInfoVo infoVo = shiftMustSignList.get(0);
                        TimeZoneVo timeZoneVo = getTimeDiff(taskVo, WTCDateUtils.toLocalDate(nextNextDate), matchVo);
                        if (null != infoVo && null != timeZoneVo) {
                            infoVo.setAbsoluteSignUtc(infoVo.getAbsoluteSign().minusHours(timeZoneVo.getTimeDiff()));
                            if (infoVo.getAbsoluteSignUtc().isBefore(nextOffRangeVo.getRangeEnd())) {
                                nextOffRangeVo.setRangeEnd(infoVo.getAbsoluteSignUtc());
                            }
                        }
                    }
                }
            }

            // Unlike the working-day path, the next rest start is not raised to a current point,
            // since a rest day has none; the overlap is taken directly.
            LocalDateTime start = nextOffRangeVo.getRangeStart().isAfter(curStart) ? nextOffRangeVo.getRangeStart() : curStart;
            LocalDateTime end = curEnd.isBefore(nextOffRangeVo.getRangeEnd()) ? curEnd : nextOffRangeVo.getRangeEnd();

            if (end.isAfter(start)) {
                TakeCardRangeVo rangeVo = new TakeCardRangeVo();
                // 次日范围
                if (nextOffRangeVo.getRangeEnd().isAfter(end)) {
                    // Leftover of the next rest window after the overlap, one second later.
                    rangeVo.setNextRangeStart(end.plusSeconds(1));
                    rangeVo.setNextRangeEnd(nextOffRangeVo.getRangeEnd());
                }
                // 超出范围
                if (start.isAfter(curStart)) {
                    // Early part of the current rest window becomes the out range.
                    rangeVo.setRangeOutStart(curStart);
                    rangeVo.setRangeOutEnd(start.minusSeconds(1));
                }

                rangeVo.setRangeStart(start);
                rangeVo.setRangeEnd(end);
                return rangeVo;
            }

            return null;
        } else {
            // 次日班次处理
            return genNotOffNextOnRangeOffShift(matchVo, taskVo, offRangeVo);
        }
    }

    /**
     * Rest current day followed by a next day on the shift path: intersects the rest window with
     * the window around the next day's first must point. Same guards as genNotOffNextOnRange, but
     * no overtime widening and no raising of the next start, as the current day has no last point.
     */
    private static TakeCardRangeVo genNotOffNextOnRangeOffShift(MatchVo matchVo, MatchTaskVo taskVo, OffRangeVo offRangeVo) {
        LocalDateTime curStart = offRangeVo.getRangeStart();
        LocalDateTime curEnd = offRangeVo.getRangeEnd();
        List<MustSignInfoVo> nextMustList = CardMatchHelper.getShiftMustSignList(matchVo.getNextShift().getShiftDetailList(),
                matchVo.getNextTakeCardRule().getTimeSeqList(), matchVo.getLocalDate().plusDays(1));
        if (HRCollUtil.isEmpty(nextMustList)) {
            return null;
        }
        MustSignInfoVo nextInfo = nextMustList.get(0);

        if (!TaskCardModeEnum.EARLIEST.getCode().equals(nextInfo.getsTakeCardRule())) {
            return null;
        } else {
            // 次日首卡点被覆盖时不处理
            boolean vaCoversNextFirstPoint = checkVaCoverMustPoint(nextInfo, taskVo, matchVo);
            if (vaCoversNextFirstPoint) {
                return null;
            }
        }

        nextInfo.setAbsoluteSignUtc(nextInfo.getAbsoluteSign().minusHours(matchVo.getNextTimeDiff()));
        nextInfo.setTimeDiff(matchVo.getNextTimeDiff());

        LocalDateTime nextStart = nextInfo.getStartBeforeScope();
        LocalDateTime nextEnd = nextInfo.getStartAfterScope();

        // The rest window ends no later than the next day's first UTC point.
        if (curEnd.isAfter(nextInfo.getAbsoluteSignUtc())) {
            curEnd = nextInfo.getAbsoluteSignUtc();
        }

        // 次日结束范围校正为次日第二个utc卡点
        if (nextMustList.size() > 1) {
            MustSignInfoVo nextInfoNext = nextMustList.get(1);
            nextInfoNext.setAbsoluteSignUtc(nextInfoNext.getAbsoluteSign().minusHours(matchVo.getNextTimeDiff()));
            nextInfoNext.setTimeDiff(matchVo.getNextTimeDiff());
            if (nextEnd.isAfter(nextInfoNext.getAbsoluteSignUtc())) {
                // 结束时间取第二个卡点的前一秒
                nextEnd = nextInfoNext.getAbsoluteSignUtc().minusSeconds(1);
            }
        }

        // Overlap uses the later start and the earlier end; equal bounds count as empty.
        LocalDateTime start = nextStart.isAfter(curStart) ? nextStart : curStart;
        LocalDateTime end = curEnd.isBefore(nextEnd) ? curEnd : nextEnd;

        if (end.isAfter(start)) {
            TakeCardRangeVo rangeVo = new TakeCardRangeVo();
            // Part of the next window after the overlap, starting one second later.
            if (nextEnd.isAfter(end)) {
                rangeVo.setNextRangeStart(end.plusSeconds(1));
                rangeVo.setNextRangeEnd(nextEnd);
            }
            // 超出范围
            if (start.isAfter(curStart)) {
                // Part of the rest window before the overlap, ending one second before it.
                rangeVo.setRangeOutStart(curStart);
                rangeVo.setRangeOutEnd(start.minusSeconds(1));
            }

            rangeVo.setRangeStart(start);
            rangeVo.setRangeEnd(end);
            return rangeVo;
        }

        return null;
    }

    /**
     * 按班次卡点初始化试算用的多次卡条目
     */
    private static List<MultiCardEntryDTO> initMultiCardEntryForTrial(MatchVo matchVo) {
        // Capacity matches the number of must points; no points gives an empty list.
        List<MultiCardEntryDTO> entryList = new ArrayList<>(matchVo.getShiftMustSignList().size());
        List<MustSignInfoVo> shiftMustSignList = matchVo.getShiftMustSignList();
        for (MustSignInfoVo mustSign : shiftMustSignList) {
            MultiCardEntryDTO entry = new MultiCardEntryDTO();
            entry.setEmployeeId(matchVo.getEmployeeId());
            // Match date is midnight of the local date in the JVM default zone.
            entry.setMatchDate(Date.from(matchVo.getLocalDate().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
            // Must point kept as its local clock time; the default zone is used only to build a
            // Date.
            entry.setMustPoint(Date.from(mustSign.getAbsoluteSign().atZone(ZoneId.systemDefault()).toInstant()));
            // UTC variant subtracts the entry's own time difference in hours, so each entry needs
            // that value set, e.g. 09:00 with a difference of 8 gives 01:00.
            entry.setMustPointUtc(Date.from(mustSign.getAbsoluteSign().minusHours(mustSign.getTimeDiff())
                    .atZone(ZoneId.systemDefault()).toInstant()));
            entry.setPointDescId(mustSign.getShiftParPointId());
            entryList.add(entry);
        }
        return entryList;
    }

    /*
     * Prepares attendance card matching for one employee's shift day and picks the single card for
     * shifts that use one. initMultiCard turns the shift's must-sign points into MultiCardEntry rows.
     * generateShiftVo and generateOffShiftVo build a ShiftVo that gathers bounds from the previous and
     * next day, overtime and core work time. calculateOnceCard filters the sign cards against those
     * bounds and picks one by the shift's single-card mode, and processOnceCard hands the result to
     * CardMatchHelper.saveOnceCard. The ShiftVo is shared state: it must be filled first, because the
     * range helpers read its offsets and getSignRangeEnd uses it without a null check.
     */

    /**
     * @description 初始化 multiCard
     * @param matchVo
     * @return kd.wtc.wtbs.common.model.sign.MultiCard
     */
    private static MultiCard initMultiCard(MatchVo matchVo) {
        // Header fields are copied from matchVo and its shift. Then one entry is added per
        // must-sign point, in the list's order, so entry positions line up with shiftMustSignList.
        MultiCard multiCard = new MultiCard();
        List<MultiCardEntry> entryList = new ArrayList<>(matchVo.getShiftMustSignList().size());

        multiCard.setEmployeeId(matchVo.getEmployeeId());
        multiCard.setAttFileId(matchVo.getAttFileId());
        multiCard.setAttFileBoId(matchVo.getAttFileBoId());
        multiCard.setAttFileTimeZoneId(matchVo.getTimeZoneId());
        multiCard.setOrgId(matchVo.getOrgId());
        multiCard.setAttCard(matchVo.getAttCardNo());
        multiCard.setShiftDate(matchVo.getLocalDate());
        multiCard.setShiftId(matchVo.getShift().getId());
        multiCard.setWeek(matchVo.getWeek());
        multiCard.setDateTypeId(matchVo.getDateTypeId());
        multiCard.setOffShift(matchVo.getShift().isOff());
        multiCard.setNotPlan(matchVo.getShift().getOffNonPlan());

        List<MustSignInfoVo> shiftMustSignList = matchVo.getShiftMustSignList();
        for (MustSignInfoVo mustSign : shiftMustSignList) {
            final MultiCardEntry entry = new MultiCardEntry();
            entry.setEmployeeId(matchVo.getEmployeeId());
            entry.setMatchDate(matchVo.getLocalDate());
            entry.setMustPoint(mustSign.getAbsoluteSign());
            // The UTC point is the local absolute point minus timeDiff whole hours; for example,
            // 09:00 with a timeDiff of 8 gives 01:00.
            entry.setMustPointUtc(mustSign.getAbsoluteSign().minusHours(mustSign.getTimeDiff()));
            entry.setPointDescId(mustSign.getShiftParPointId());
            entry.setSignOn(mustSign.getSignOn());
            entryList.add(entry);
        }
        multiCard.setEntryList(entryList);
        return multiCard;
    }

    /**
     * 唯一卡在某个范围内取卡
     *
     * @param taskVo
     * @param matchVo
     * @param signCardList 签到数据
     * @param shiftVo      班次信息
     */
    private static void processOnceCard(MatchTaskVo taskVo, MatchVo matchVo, List<SignCard> signCardList, ShiftVo shiftVo) {
        // A null result (no usable card) is still passed on to saveOnceCard, together with the
        // literal false flag.
        SignCard signCard = calculateOnceCard(taskVo, matchVo, signCardList, shiftVo);
        CardMatchHelper.saveOnceCard(taskVo, false, signCard, matchVo);
    }

    /**
     * 唯一卡在某个范围内取卡
     *
     * @param taskVo
     * @param matchVo
     * @param signCardList
     * @param shiftVo
     */
    private static SignCard calculateOnceCard(MatchTaskVo taskVo, MatchVo matchVo, List<SignCard> signCardList, ShiftVo shiftVo) {
        // An empty or null card list returns before any bounds are computed.
        if (CollectionUtils.isEmpty(signCardList)) {
            return null;
        }
        // A null bound from either call means no limit on that side, and its filter step
        // is skipped.
        LocalDateTime nextEffectiveSignPoint = getNextEffectiveSignPoint(taskVo, matchVo, shiftVo);
        LocalDateTime previousEffectiveSignPoint = getPreviousEffectiveSignPoint(matchVo, shiftVo);
        List<SignCard> legalSignCards = signCardList;
        // 签卡须早于下一个有效卡点
        if (null != nextEffectiveSignPoint) {
            // This bound is strict: a card exactly at the next effective point is dropped. Cards
            // with no UTC time are also removed, but only by a filter that actually runs.
            legalSignCards = signCardList.stream().filter(signCard ->
                    signCard.getSignPointUtc() != null && signCard.getSignPointUtc().isBefore(nextEffectiveSignPoint)).collect(Collectors.toList());
        }
        // 签卡须晚于上一个有效卡点
        if (null != previousEffectiveSignPoint) {
            legalSignCards = legalSignCards.stream().filter(signCard ->
                    signCard.getSignPointUtc() != null && signCard.getSignPointUtc().isAfter(previousEffectiveSignPoint)).collect(Collectors.toList());
        }

        // Unlike the strict bound above, this one is inclusive. With preMustSignLast at 18:00, a
        // card at 18:00 is kept and a card at 17:59 is dropped.
        if (null != shiftVo && null != shiftVo.getPreMustSignLast()) {
            legalSignCards = legalSignCards.stream().filter(signCard ->
                    signCard.getSignPointUtc() != null && !signCard.getSignPointUtc().isBefore(shiftVo.getPreMustSignLast())).collect(Collectors.toList());
        }
        // Also inclusive: a card exactly at the next day's first must-sign point survives.
        if (null != shiftVo && null != shiftVo.getNextMustSignFirst()) {
            legalSignCards = legalSignCards.stream().filter(signCard ->
                    signCard.getSignPointUtc() != null && !signCard.getSignPointUtc().isAfter(shiftVo.getNextMustSignFirst())).collect(Collectors.toList());
        }
        // If every card was filtered out, null is returned and no mode logic runs.
        if (CollectionUtils.isEmpty(legalSignCards)) {
            return null;
        }
        String onceTaskCardMode = matchVo.getShift().getOneCardType();
        List<MustSignInfoVo> mustSignInfoList = matchVo.getShiftMustSignList();

        return getSignCardByOnceTaskCardMode(onceTaskCardMode, mustSignInfoList, shiftVo, legalSignCards, matchVo);
    }

    /**
     * 根据唯一卡取卡方式获取取卡卡点
     *
     * @param onceTaskCardMode
     * @param mustSignInfoList
     * @param shiftVo
     * @param legalSignCards
     * @param matchVo
     * @return kd.wtc.wtbs.common.model.sign.SignCard
     */
    private static SignCard getSignCardByOnceTaskCardMode(String onceTaskCardMode, List<MustSignInfoVo> mustSignInfoList,
                                                          ShiftVo shiftVo, List<SignCard> legalSignCards, MatchVo matchVo) {
        SignCard signCard = null;
        // A blank mode is treated as RANGE. The must-sign points are walked in order, and the
        // first card of the first point whose range holds any card is returned, so earlier points
        // win over later ones.
        if (HRStringUtils.isEmpty(onceTaskCardMode) || OnceCardModeEnum.RANGE.getCode().equals(onceTaskCardMode)) {
            // 在某个范围内取卡
            for (MustSignInfoVo mustSign : mustSignInfoList) {
                // indexOf finds the first equal element, so the range is always computed for the
                // earliest entry equal to mustSign.
                int index = mustSignInfoList.indexOf(mustSign);
                LocalDateTime startDateTime = getSignRangeStart(index, mustSignInfoList, shiftVo);
                LocalDateTime endDateTime = getSignRangeEnd(index, mustSignInfoList, shiftVo);
                List<SignCard> signCards = CardMatchHelper.getSignCardsInRange(startDateTime, endDateTime, legalSignCards);
                if (CollectionUtils.isEmpty(signCards)) {
                    continue;
                }
                signCard = signCards.get(0);
                break;
            }
        } else if (OnceCardModeEnum.START.getCode().equals(onceTaskCardMode)) {
            // 在第一个必签卡点范围内取
            final MustSignInfoVo mustSignFirst = mustSignInfoList.get(0);
            LocalDateTime firstStart = getSignRangeStart(0, mustSignInfoList, shiftVo);
            LocalDateTime firstEnd = getSignRangeEnd(0, mustSignInfoList, shiftVo);
            List<SignCard> firstSignCards = CardMatchHelper.getSignCardsInRange(firstStart, firstEnd, legalSignCards);
            if (!CollectionUtils.isEmpty(firstSignCards)) {
                signCard = getSignCardByTaskCardRule(firstSignCards, mustSignFirst);
            }
        } else if (OnceCardModeEnum.END.getCode().equals(onceTaskCardMode)) {
            // 在最后一个必签卡点范围内取
            final MustSignInfoVo mustSignLast = mustSignInfoList.get(mustSignInfoList.size() - 1);
            LocalDateTime lastStart = getSignRangeStart(mustSignInfoList.size() - 1, mustSignInfoList, shiftVo);
            LocalDateTime lastEnd = getSignRangeEnd(mustSignInfoList.size() - 1, mustSignInfoList, shiftVo);
            List<SignCard> lastSignCards = CardMatchHelper.getSignCardsInRange(lastStart, lastEnd, legalSignCards);
            if (!CollectionUtils.isEmpty(lastSignCards)) {
                signCard = getSignCardByTaskCardRule(lastSignCards, mustSignLast);
            }
        } else if (OnceCardModeEnum.NOT_REST.getCode().equals(onceTaskCardMode)) {
            // 非休息时间内取卡
            List<ShiftDetail> shiftDetails = matchVo.getShift().getShiftDetailList().stream().filter(shiftDetail -> !StringUtils.equals(shiftDetail.getOutWorkType(), "B")).collect(Collectors.toList());
            signCard = CardMatchHelper.getFirstSignCard(matchVo, legalSignCards, shiftDetails, matchVo.getLocalDate());
        } else if (OnceCardModeEnum.REST.getCode().equals(onceTaskCardMode)) {
            // 包含休息时间在内取卡
            List<ShiftDetail> shiftDetails = matchVo.getShift().getShiftDetailList();
            signCard = CardMatchHelper.getFirstSignCard(matchVo, legalSignCards, shiftDetails, matchVo.getLocalDate());
        }
        return signCard;
    }

    /**
     * 根据卡点的取卡规则从签卡中取卡
     *
     * @param signCards
     * @param mustSignInfoVo
     * @return kd.wtc.wtbs.common.model.sign.SignCard
     */
    private static SignCard getSignCardByTaskCardRule(List<SignCard> signCards, final MustSignInfoVo mustSignInfoVo) {
        // Picks from signCards by position or by the point's UTC time, so EARLIEST and LATEST rely
        // on the list already being in time order. An unknown rule returns null.
        final String takeCardRule = mustSignInfoVo.getTakeCardRule();
        if (TaskCardModeEnum.EARLIEST.getCode().equals(takeCardRule)) {
            return signCards.get(0);
        }
        if (TaskCardModeEnum.LATEST.getCode().equals(takeCardRule)) {
            return signCards.get(signCards.size() - 1);
        }
        if (TaskCardModeEnum.FORWARD.getCode().equals(takeCardRule)) {
            // FORWARD keeps cards at or before the point and takes the last one; BACKWARD keeps
            // cards at or after and takes the first. With the point at 09:00 and cards at 08:50
            // and 09:05, FORWARD gives 08:50 and BACKWARD gives 09:05.
            List<SignCard> preRecentList = signCards.stream().filter(sign -> sign.getSignPointUtc().compareTo(mustSignInfoVo.getAbsoluteSignUtc()) <= 0).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(preRecentList)) {
                return null;
            }
            return preRecentList.get(preRecentList.size() - 1);
        }
        if (TaskCardModeEnum.BACKWARD.getCode().equals(takeCardRule)) {
            List<SignCard> nextRecentList = signCards.stream().filter(sign -> sign.getSignPointUtc().compareTo(mustSignInfoVo.getAbsoluteSignUtc()) >= 0).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(nextRecentList)) {
                return null;
            }
            return nextRecentList.get(0);
        }
        if (TaskCardModeEnum.NEAREST.getCode().equals(takeCardRule)) {
            String takeCardSameLen = mustSignInfoVo.getTakeCardSameLen();
            // NEAREST is delegated together with the point's takeCardSameLen setting, which is
            // passed to getRecentPoint.
            return getRecentPoint(signCards, takeCardSameLen, mustSignInfoVo.getAbsoluteSignUtc());
        }
        return null;
    }

    /**
     * 获取用于唯一卡取卡的签到范围开始时间
     *
     * @param index
     * @param mustSignList
     * @param shiftVo
     * @return java.time.LocalDateTime
     */
    private static LocalDateTime getSignRangeStart(int index, List<MustSignInfoVo> mustSignList, ShiftVo shiftVo) {
        // A sign-on point starts from its start-before scope; any other point, including a null
        // signOn, starts from its end-before scope.
        MustSignInfoVo mustSignInfoVo = mustSignList.get(index);
        LocalDateTime startDateTime = Boolean.TRUE.equals(mustSignInfoVo.getSignOn()) ? mustSignInfoVo.getStartBeforeScope() : mustSignInfoVo.getEndBeforeScope();
        if (shiftVo != null) {
            // With a single must-sign point, both the last-point and first-point adjustments
            // apply. The first-point overtime branch then replaces the start outright, discarding
            // the core-end shift.
            if (index == mustSignList.size() - 1) {
                //最后一个必签卡点，要计入核心工作结束时间偏移范围
                BigDecimal coreEndRange = shiftVo.getCoreEndRange();
                if (coreEndRange != null) {
                    // For example, an end-before scope of 17:00 with a coreEndRange of 60 moves
                    // the start to 16:00. The intValue call drops any fractional minutes.
                    startDateTime = startDateTime.minusMinutes(coreEndRange.intValue());
                }
            }
            if (index == 0) {
                //第一个必签卡点，存在加班时从加班开始时间往前推
                LocalDateTime otStartFirst = shiftVo.getOtStartFirst();
                TakeCardRule takeCardRule = shiftVo.getTakeCardRule();
                // When overtime starts first, the start no longer depends on the scope. With
                // otStartFirst at 07:00 and a delay range of 30 it becomes 06:30; without a
                // positive delay range, the point's sBeforeScope minutes are used instead.
                if (otStartFirst != null) {
                    if (takeCardRule != null && takeCardRule.getOtDelayRange() != null && takeCardRule.getOtDelayRange().intValue() > 0) {
                        startDateTime = otStartFirst.minusMinutes(takeCardRule.getOtDelayRange().intValue());
                    } else {
                        //无加班延迟范围时使用卡点的前范围
                        startDateTime = otStartFirst.minusMinutes(mustSignInfoVo.getsBeforeScope().intValue());
                    }
                }
            }
        }
        return startDateTime;
    }

    /**
     * 获取用于唯一卡取卡的签到范围结束时间
     *
     * @param index
     * @param mustSignList
     * @param shiftVo
     * @return java.time.LocalDateTime
     */
    private static LocalDateTime getSignRangeEnd(int index, List<MustSignInfoVo> mustSignList, ShiftVo shiftVo) {
        // Mirrors getSignRangeStart, but reads shiftVo without a null check, so callers must pass
        // a non-null ShiftVo.
        MustSignInfoVo mustSignInfoVo = mustSignList.get(index);
        LocalDateTime endDateTime = Boolean.TRUE.equals(mustSignInfoVo.getSignOn()) ? mustSignInfoVo.getStartAfterScope() : mustSignInfoVo.getEndAfterScope();
        if (index == 0) {
            //第一个必签卡点，要计入核心工作开始时间偏移范围
            BigDecimal coreStartRange = shiftVo.getCoreStartRange();
            if (coreStartRange != null) {
                // coreStartRange, which setCoreWorkTime computes, stretches the first point's
                // window later. An after-scope of 09:30 plus 60 minutes ends at 10:30.
                endDateTime = endDateTime.plusMinutes(coreStartRange.intValue());
            }
        }
        if (index == mustSignList.size() - 1) {
            LocalDateTime otEndLast = shiftVo.getOtEndLast();
            TakeCardRule takeCardRule = shiftVo.getTakeCardRule();
            if (otEndLast != null) {
                if (takeCardRule != null && takeCardRule.getOtDelayRange() != null && takeCardRule.getOtDelayRange().intValue() > 0) {
                    // For the last point with overtime, the end is rebuilt from otEndLast plus the
                    // delay range, or plus eAfterScope when no positive delay range exists.
                    endDateTime = otEndLast.plusMinutes(takeCardRule.getOtDelayRange().intValue());
                } else {
                    //无加班延迟范围时使用卡点的后范围
                    endDateTime = otEndLast.plusMinutes(mustSignInfoVo.geteAfterScope().intValue());
                }
            }
        }
        return endDateTime;
    }

    /**
     * @Description 判断当前日期是否在冻结日期内。
     * @param matchVo
     * @return:boolean
     */
    private static boolean isFrozenDate(MatchVo matchVo) {
        // Both frozen dates must be set, otherwise the result is false. Both ends are inclusive,
        // so with a freeze from the 1st to the 5th, a match date on the 5th counts as frozen.
        if (Objects.nonNull(matchVo.getFrozenStartDate()) && Objects.nonNull(matchVo.getFrozenEndDate())) {
            boolean startFlag = matchVo.getMatchDate().compareTo(matchVo.getFrozenStartDate()) >= 0;
            boolean endFlag = matchVo.getMatchDate().compareTo(matchVo.getFrozenEndDate()) <= 0;
            return startFlag && endFlag;
        }
        return false;
    }

    /**
     * @description 生成影响匹配范围的 ShiftVo
     * @param taskVo
     * @param shiftMustSignList
     * @param matchVo
     * @return
     */
    private static ShiftVo generateShiftVo(MatchTaskVo taskVo, List<MustSignInfoVo> shiftMustSignList, MatchVo matchVo) {
        //默认班次时间
        LocalDateTime shiftFirstDateTime = null;
        // The first and last must-sign UTC times become the ShiftVo's outer bounds; an empty list
        // leaves both null. The neighbouring-day, overtime and core-time steps below all read or
        // extend this ShiftVo, so they run after these fields are set.
        LocalDateTime shiftLastDateTime = null;
        if (!CollectionUtils.isEmpty(shiftMustSignList)) {
            shiftFirstDateTime = shiftMustSignList.get(0).getAbsoluteSignUtc();
            shiftLastDateTime = shiftMustSignList.get(shiftMustSignList.size() - 1).getAbsoluteSignUtc();
        }
        ShiftVo shiftVo = new ShiftVo();
        shiftVo.setMustSignFirst(shiftFirstDateTime);
        shiftVo.setMustSignLast(shiftLastDateTime);
        // 处理前一天班次
        LocalDate preDate = matchVo.getLocalDate().minusDays(1);
        processPreShift(preDate, taskVo, shiftFirstDateTime, shiftVo, matchVo);

        // 处理下一天班次
        LocalDate nextDate = matchVo.getLocalDate().plusDays(1);
        processNextShift(nextDate, taskVo, shiftLastDateTime, shiftVo, matchVo);

        //处理加班数据
        if(matchVo.getTakeCardRule().isOvertimeTakeCardMode()){
            // Overtime bounds are loaded only when the take-card rule enables overtime mode;
            // otherwise otStartFirst and otEndLast are not filled here and the range helpers skip
            // the overtime branches.
            CardMatchHelper.getOverTime(matchVo,shiftVo,taskVo);
        }
        // 处理核心工作时间
        setCoreWorkTime(matchVo.getShift(), shiftVo, matchVo);
        //设置取卡规则
        shiftVo.setTakeCardRule(matchVo.getTakeCardRule());
        // The take-card rule is stored last so that the range helpers can read its overtime delay
        // range.
        return shiftVo;
    }

    /**
     * 处理休息班次前班次后班次信息
     * @param taskVo
     * @param matchVo
     * @param offRangeVo
     * @return
     */
    private static ShiftVo generateOffShiftVo(MatchTaskVo taskVo,MatchVo matchVo,OffRangeVo offRangeVo){
        // For an off shift, the range start and end stand in for the first and last must-sign
        // points. Only neighbouring-day bounds are derived from them; overtime and core time are
        // not processed.
        LocalDateTime start = offRangeVo.getRangeStart();
        LocalDateTime end = offRangeVo.getRangeEnd();
        ShiftVo shiftVo = new ShiftVo();
        shiftVo.setMustSignFirst(start);
        shiftVo.setMustSignLast(end);
        // 处理前一天班次
        LocalDate preDate = matchVo.getLocalDate().minusDays(1);
        processPreShift(preDate, taskVo,start, shiftVo, matchVo);

        // 处理下一天班次
        LocalDate nextDate = matchVo.getLocalDate().plusDays(1);
        processNextShift(nextDate, taskVo,end, shiftVo, matchVo);
        //设置取卡规则
        shiftVo.setTakeCardRule(matchVo.getTakeCardRule());
        return shiftVo;
    }

    /**
     * @description  获取核心工作开始结束时间与第一个必签上点下点的范围
     * @param shift
     * @param shiftVo
     */
    private static void setCoreWorkTime(Shift shift,ShiftVo shiftVo,MatchVo matchVo){
        // Core work spans from the first "S" detail's start to the last "S" detail's end, each
        // converted to UTC by timeDiff hours. Without any "S" detail, both ranges stay unset and
        // the range helpers leave their scopes alone.
        final List<ShiftDetail> details = shift.getShiftDetailList();
        if (CollectionUtils.isEmpty(details)){
            return;
        }
        List<ShiftDetail> coreWorkList = details.stream().filter(e -> StringUtils.equals(e.getOutWorkType(), "S")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(coreWorkList)) {
            final ShiftDetail coreWorkStart = coreWorkList.get(0);
            LocalDateTime coreStart = CardMatchHelper.getAbsoluteDateTime(matchVo.getLocalDate(), coreWorkStart.getRefStartDay(), coreWorkStart.getShiftStartDate());
            LocalDateTime coreStartUtc = coreStart.minusHours(matchVo.getTimeDiff());
            // coreStartRange is the number of minutes from the first must-sign point to core
            // start: a sign at 09:00 UTC with core start at 10:00 UTC gives 60. This needs
            // mustSignFirst to be non-null.
            final Duration coreStartRange = Duration.between(shiftVo.getMustSignFirst(), coreStartUtc);
            shiftVo.setCoreStartRange(BigDecimal.valueOf(coreStartRange.toMinutes()));
            //核心工作结束时间、班次最后一个必签卡点
            final ShiftDetail coreWorkEnd = coreWorkList.get(coreWorkList.size() - 1);
            final LocalDateTime coreEnd = CardMatchHelper.getAbsoluteDateTime(matchVo.getLocalDate(), coreWorkEnd.getRefEndDay(), coreWorkEnd.getShiftEndDate());
            LocalDateTime coreEndUtc = coreEnd.minusHours(matchVo.getTimeDiff());
            // coreEndRange is the number of minutes from core end to the last must-sign point:
            // core end at 17:00 and a last sign at 18:00 give 60, which getSignRangeStart
            // subtracts from the last point's start.
            final Duration coreEndRange = Duration.between(coreEndUtc, shiftVo.getMustSignLast());
            shiftVo.setCoreEndRange(BigDecimal.valueOf(coreEndRange.toMinutes()));
        }
    }

    /**
     * @description  处理与前一天班次的匹配
     * @param calculateDate
     * @param taskVo
     * @param shiftFirstDateTime
     * @param shiftVo
     * @param matchVo
     */
    private static void processPreShift(LocalDate calculateDate, MatchTaskVo taskVo,final LocalDateTime shiftFirstDateTime, ShiftVo shiftVo, MatchVo matchVo) {
        // The true flag asks for the previous day's last must-sign point, which becomes the lower
        // bound calculateOnceCard applies.
        final LocalDateTime preMustSignLast  = getAbsoluteMustSignPoint(calculateDate,matchVo,shiftVo,true);

        shiftVo.setPreMustSignLast(preMustSignLast);

        // The actual end is resolved in priority order. First comes the manual "end" tag, then the
        // work-end time, then the work-start time, and finally the "end" tag read regardless of
        // the manual flag.
        LocalDateTime preActualSignLast = null;

        // 若开启标记则优先使用标识点
        preActualSignLast = getPreActualSignLastFromPointTag(preActualSignLast, taskVo, matchVo, shiftVo, calculateDate);

        if (null == preActualSignLast) {
            // The outer work-end and work-start maps are dereferenced directly, so they must exist
            // on taskVo. A missing employee or date falls through to the next source.
            final Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap().get(matchVo.getEmployeeId());
            // 若存在退勤时间则作为前一天班次的实际下班时间
            if(null != workEndMap && null != workEndMap.get(calculateDate)) {
                preActualSignLast =   workEndMap.get(calculateDate);
            } else {
                // 若无退勤时间，则使用前一天的到岗时间
                final Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap().get(matchVo.getEmployeeId());
                if (null != workStartMap && null != workStartMap.get(calculateDate)) {
                    preActualSignLast = workStartMap.get(calculateDate);
                    // A time taken from the work-start map is marked as not being an off-duty
                    // time, so later steps can tell it apart from a real end.
                    shiftVo.setPreActualSignLastOff(false);
                }
            }

            if(null == preActualSignLast) {
                // 最后兜底
                final Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getEmployeeId());
                if (null != tagMap) {
                    final Map<String, PointTagLog> map = tagMap.get(calculateDate);
                    if (null != map) {
                        final PointTagLog end = map.get("end");
                        if(null != end) {
                            preActualSignLast = end.getMultiPointUtc();
                        }
                    }
                }
            }
        }
        // The actual end is stored only when there is no must-sign bound, or when it is at or
        // after that bound. With a bound at 18:00, an actual end at 17:30 is not stored.
        if (null == preMustSignLast || (null != preActualSignLast && preActualSignLast.compareTo(preMustSignLast) >= 0)) {
            shiftVo.setPreActualSignLast(preActualSignLast);
        }
        // Runs after the actual end is settled, so it sees the final pre-shift values on shiftVo.
        processPreOffShift(shiftVo,taskVo, matchVo);
        //是否连续卡
        if (preMustSignLast != null && shiftFirstDateTime != null && matchVo.getTakeCardRule().isContinueCard()){
            shiftVo.setContinuePre(preMustSignLast.compareTo(shiftFirstDateTime) == 0);
        }
    }

    private static LocalDateTime getPreActualSignLastFromPointTag(LocalDateTime preActualSignLast, MatchTaskVo taskVo, MatchVo matchVo, ShiftVo shiftVo, LocalDate calculateDate) {
        // Returns the incoming value unchanged unless manual tagging is on and an "end" tag exists
        // for that employee and date.
        if (taskVo.isManualPointTag()) {
            // 取前一天的结束标识点
            final Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getEmployeeId());
            if (null != tagMap) {
                final Map<String, PointTagLog> map = tagMap.get(calculateDate);
                if (null != map) {
                    final PointTagLog end = map.get("end");
                    if(null != end) {
                        preActualSignLast = end.getMultiPointUtc();
                    }
                }
            }
        }
        return preActualSignLast;
    }

    /*
     * Works out, for one employee's shift on a match date, the time limits used when matching clock-in
     * records, and builds rest-period check-card records. The time limits are the next shift's first
     * must-sign point and first actual punch, the fallback limits two days away, and a search window
     * widened for overtime. Must-sign points are turned into UTC by subtracting a per-shift hour
     * offset. The results are written into the shared ShiftVo, and check cards are added to the task's
     * check-card set. Most limits are set only while the fields they fill are still null, so the order
     * in which the helpers run changes the outcome.
     */

    /**
     * 前休息班次的上班前截止时间
     *
     * @param shiftVo
     * @param taskVo
     * @param matchVo
     */
    private static void processPreOffShift(ShiftVo shiftVo, MatchTaskVo taskVo, MatchVo matchVo) {
        // Runs only when the previous shift gave neither a must-sign point nor an actual punch, so
        // a bound found earlier is never overwritten.
        if (null == shiftVo.getPreMustSignLast() && null == shiftVo.getPreActualSignLast()) {
            //这里找到的是前休息班次的结束打卡时间或者开始打卡时间，如果有结束就优先选择结束打卡时间。
            Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap().get(matchVo.getEmployeeId());
            // Looks two days before the match date, on the day before the previous day, for the
            // bound.
            LocalDate beforePreDate = matchVo.getLocalDate().minusDays(2);
            LocalDateTime beforePreActualSignLast = null;
            // The work-end time of that day wins. The work-start time is used only when no end is
            // recorded for that employee and date.
            if (null != workEndMap && null != workEndMap.get(beforePreDate)) {
                beforePreActualSignLast = workEndMap.get(beforePreDate);
            } else {
                Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap().get(matchVo.getEmployeeId());
                if (null != workStartMap && null != workStartMap.get(beforePreDate)) {
                    beforePreActualSignLast = workStartMap.get(beforePreDate);
                }
            }
            // Adds one second to the found time, so a punch recorded at 18:00:00 gives a bound of
            // 18:00:01 and that punch itself falls outside the bound.
            if (null != beforePreActualSignLast) {
                // 偏移1秒
                shiftVo.setPreActualSignLast(beforePreActualSignLast.plusSeconds(1));
            }
        }
    }

    /**
     * 下休息班次的上班后截止时间
     *
     * @param shiftVo
     * @param taskVo
     * @param matchVo
     */
    private static void processNextOffShift(ShiftVo shiftVo, MatchTaskVo taskVo, MatchVo matchVo) {
        // Mirrors processPreOffShift for the following side. It does nothing if a first must-sign
        // point or actual punch for the next shift is already set.
        if (null == shiftVo.getNextMustSignFirst() && null == shiftVo.getNextActualSignFirst()) {
            LocalDate afterNextDate = matchVo.getLocalDate().plusDays(2);
            LocalDateTime afterNextActualSignFirst = null;
            //这里找到的是下休息班次的开始打卡时间或者结束打卡时间，如果有开始就优先选择开始打卡时间。
            Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap().get(matchVo.getEmployeeId());
            // Here the start time is preferred and the end time is the fallback, which is the
            // reverse of the previous-side order.
            if (null != workStartMap && null != workStartMap.get(afterNextDate)) {
                afterNextActualSignFirst = workStartMap.get(afterNextDate);
            } else {
                Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap().get(matchVo.getEmployeeId());
                if (null != workEndMap && null != workEndMap.get(afterNextDate)) {
                    afterNextActualSignFirst = workEndMap.get(afterNextDate);
                }
            }
            // Subtracts one second, so a start at 09:00:00 gives a bound of 08:59:59.
            if (null != afterNextActualSignFirst) {
                // 偏移1秒
                shiftVo.setNextActualSignFirst(afterNextActualSignFirst.minusSeconds(1));
            }
        }
    }

    /**
     * 计算任务规则-转相邻班次
     *
     * @param nextDate              下班次日期
     * @param taskVo                任务基本资料Vo
     * @param shiftFirstDateTime    用于判断是否连班的班次时间点
     * @param shiftVo               班次信息
     * @param matchVo               任务VO对象
     */
    private static void processNextShift(LocalDate nextDate,
                                         MatchTaskVo taskVo, LocalDateTime shiftFirstDateTime, ShiftVo shiftVo, MatchVo matchVo) {
        // 首个必打点
        LocalDateTime nextMustSignFirst = getAbsoluteMustSignPoint(nextDate, matchVo, shiftVo, false);
        // Stores the result even when it is null. getAbsoluteMustSignPoint already stores a
        // non-null value, so this line adds only the clearing to null.
        shiftVo.setNextMustSignFirst(nextMustSignFirst);
        // 首个实际点(取次日上班，如果上班缺卡，则取次日下班点)
        LocalDateTime nextActualSignFirst = null;

        // 优先为标记点取开始点定义为下班次首个实际打卡点
        nextActualSignFirst = getNextActualSignFirstFromPointTag(nextActualSignFirst, taskVo, matchVo, shiftVo, nextDate);
        // The fallback order is: manual start tag, then the next day's work start, then the next
        // day's work end, then any start tag, whether or not manual tagging is on.
        if (null == nextActualSignFirst) {
            Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap().get(matchVo.getEmployeeId());
            if (null != workStartMap && null != workStartMap.get(nextDate)) {
                nextActualSignFirst = workStartMap.get(nextDate);
            } else {
                Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap().get(matchVo.getEmployeeId());
                if (null != workEndMap && null != workEndMap.get(nextDate)) {
                    nextActualSignFirst = workEndMap.get(nextDate);
                    // Records that the fallback value is a work-end rather than a work-start time,
                    // so later code can tell the two apart.
                    shiftVo.setNextActualSignFirstOn(false);
                }
            }
            if (null == nextActualSignFirst) { // 取开始标记点
                Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getEmployeeId());
                if (null != tagMap) {
                    Map<String, PointTagLog> map = tagMap.get(nextDate);
                    if (null != map) {
                        PointTagLog start = map.get("start");
                        if (null != start) {
                            nextActualSignFirst = start.getMultiPointUtc();
                        }
                    }
                }
            }
        }
        // Example: with a must-sign point of 01:00 UTC, an actual punch at 00:50 is kept, while
        // one at 01:05 leaves the field as it was. When there is no must-sign point, the actual
        // value is stored even if it is null.
        if (null == nextMustSignFirst || (null != nextActualSignFirst && nextActualSignFirst.isBefore(nextMustSignFirst))) {
            // 存在必打点时，仅在实际点早于必打点时采用实际点
            shiftVo.setNextActualSignFirst(nextActualSignFirst);
        }
        // 下下班次的上班打卡截止时间
        processNextOffShift(shiftVo, taskVo, matchVo);

        // 随后一个班次是否是连上
        if (null != nextMustSignFirst && null != shiftFirstDateTime) {
            // The next shift counts as continuous only when continuous-card is enabled and its
            // first must-sign point exactly equals the given time of the current shift. A gap of
            // even one second gives false.
            if (matchVo.getTakeCardRule().isContinueCard()) {
                shiftVo.setContinueNext(nextMustSignFirst.compareTo(shiftFirstDateTime) == 0);
            }
        }
    }

    /**
     * Returns the value passed in unchanged unless manual point tagging is on and a "start" tag
     * exists for nextDate. In that case the tag's UTC point replaces it.
     */
    private static LocalDateTime getNextActualSignFirstFromPointTag(LocalDateTime nextActualSignFirst,
                                                                    MatchTaskVo taskVo, MatchVo matchVo, ShiftVo shiftVo, LocalDate nextDate) {
        // 手动标记点时取下班次日期的开始标记点
        if (taskVo.isManualPointTag()) {
            Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getEmployeeId());
            if (null != tagMap) {
                Map<String, PointTagLog> map = tagMap.get(nextDate);
                if (null != map) {
                    PointTagLog start = map.get("start");
                    if (null != start) {
                        nextActualSignFirst = start.getMultiPointUtc();
                    }
                }
            }
        }
        return nextActualSignFirst;
    }

    /**
     * 获取班次的第一个/最后一个必打点，单位为UTC时间
     *
     * @param calculateDate 计算日期
     * @param matchVo 任务信息
     * @param shiftVo 班次信息
     * @param isPreShift 是否是前班
     * @return 前班的最后一个必打点或后班的第一个必打点，无则为null
     */
    private static LocalDateTime getAbsoluteMustSignPoint(LocalDate calculateDate, MatchVo matchVo, ShiftVo shiftVo, boolean isPreShift) {
        // One branch reads the previous shift and the other the next shift. Each uses its own time
        // difference, so the two shifts can be in different time zones.
        List<MustSignInfoVo> mustSignInfoList;
        if (isPreShift) {
            Shift preShift = matchVo.getPreShift();
            if (HRObjectUtils.isEmpty(preShift) || HRObjectUtils.isEmpty(preShift.getTakeCardRule())) {
                // Returns null, and leaves shiftVo untouched, when the chosen shift or its
                // take-card rule is missing.
                return null;
            }
            List<ShiftDetail> details = preShift.getShiftDetailList();
            mustSignInfoList = CardMatchHelper.getShiftMustSignList(
                    details, preShift.getTakeCardRule().getTimeSeqList(), calculateDate);
            // 处理时区偏移
            for (MustSignInfoVo info : mustSignInfoList) {
                // Converts local time to UTC by subtracting the hour offset: a local point at
                // 09:00 with an offset of 8 becomes 01:00 UTC. The list elements are changed in
                // place.
                info.setAbsoluteSignUtc(info.getAbsoluteSign().minusHours(matchVo.getPreTimeDiff()));
                info.setTimeDiff(matchVo.getPreTimeDiff());
            }
        } else {
            Shift nextShift = matchVo.getNextShift();
            if (HRObjectUtils.isEmpty(nextShift) || HRObjectUtils.isEmpty(nextShift.getTakeCardRule())) {
                return null;
            }
            List<ShiftDetail> details = nextShift.getShiftDetailList();
            mustSignInfoList = CardMatchHelper.getShiftMustSignList(
                    details, nextShift.getTakeCardRule().getTimeSeqList(), calculateDate);
            // 处理时区偏移
            for (MustSignInfoVo info : mustSignInfoList) {
                info.setAbsoluteSignUtc(info.getAbsoluteSign().minusHours(matchVo.getNextTimeDiff()));
                info.setTimeDiff(matchVo.getNextTimeDiff());
            }
        }

        if (!CollectionUtils.isEmpty(mustSignInfoList)) {
            // For the previous shift the last must-sign point is taken, and for the next shift the
            // first one. These are the points nearest the current shift.
            MustSignInfoVo mustSignInfoVo = mustSignInfoList.get(isPreShift ? mustSignInfoList.size() - 1 : 0);
            LocalDateTime absoluteMustSignPoint = mustSignInfoVo.getAbsoluteSignUtc();
            // Besides returning the point, this method writes it into shiftVo as a side effect,
            // into preMustSignLast or nextMustSignFirst.
            if (isPreShift) {
                shiftVo.setPreMustSignLast(absoluteMustSignPoint);
            } else {
                shiftVo.setNextMustSignFirst(absoluteMustSignPoint);
            }
            return absoluteMustSignPoint;
        }
        return null;
    }

    /**
     * 处理校验卡配置
     *
     * @param multiCard
     * @param taskVo
     * @param matchVo
     * @param signCardList
     */
    private static void processCheckCard(MultiCard multiCard, MatchTaskVo taskVo,
                                         MatchVo matchVo, List<SignCard> signCardList) {
        // 筛选出班次明细中休息类型为B实际上下班的休息时段
        List<ShiftDetail> details = matchVo.getShift().getShiftDetailList();
        // Only shift details whose out-work type is "B" are treated as rest periods that can get
        // check cards.
        List<ShiftDetail> restShiftDetail = details.stream().filter(element -> StringUtils.equals(element.getOutWorkType(), "B")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(restShiftDetail)) {
            return;
        }

        // 根据取卡规则ID查取明细
        Long takeCardRuleBoId = matchVo.getShift().getTakeCardRule().getId();
        List<DynamicObject> takeCardRules = taskVo.getRuleMap().get(takeCardRuleBoId);
        // Picks the version of the take-card rule that is in effect on the match date, from the
        // versions cached in the task.
        DynamicObject takeCardRule = SignCardCommonService.getDyDate(takeCardRules, matchVo.getMatchDate(), true);
        long configBoId = takeCardRule.getLong("takecardconfig.id");
        // An id of 0 means the rule has no take-card configuration. A warning is logged and no
        // check card is built.
        if (configBoId == 0L) {
            LOG.warn("\u53d6\u5361\u5339\u914d\u4efb\u52a1,\u5904\u7406\u6821\u9a8c\u5361\u672a\u627e\u5230\u53d6\u5361\u914d\u7f6e");
            return;
        }
        // 根据取卡配置ID查取明细
        DynamicObject takeCardConfig = SignCardCommonService.getDyDate(taskVo.getRuleConfigMap().get(configBoId), matchVo.getMatchDate(), true);
        if (null == takeCardConfig) {
            LOG.warn("\u53d6\u5361\u5339\u914d\u4efb\u52a1,\u5904\u7406\u6821\u9a8c\u5361\u672a\u627e\u5230\u53d6\u5361\u914d\u7f6e");
            return;
        }
        // 取卡配置只获取休息时段记录
        List<DynamicObject> takeCardConfigRest = takeCardConfig.getDynamicObjectCollection("entryentity")
                .stream().filter(e -> HRStringUtils.equalsIgnoreCase(e.getString("classtimetype"), "2")).collect(Collectors.toList());
        // 实际上下班的休息时段数与取卡配置的休息时段分录长度一致才进行校验卡的处理
        if (CollectionUtils.isEmpty(takeCardConfigRest) || restShiftDetail.size() != takeCardConfigRest.size()) {
            return;
        }
        // 过滤出开启验证卡的记录
        List<DynamicObject> needCheckList = takeCardConfigRest.stream().filter(element -> element.getBoolean("isopenvalid")).collect(Collectors.toList());
        // needCheckList serves only as an early exit and to size the entry list. The loop below
        // tests the flag on each row again.
        if (CollectionUtils.isEmpty(needCheckList)) {
            return;
        }

        // 填充校验卡
        CheckCard checkCard = new CheckCard();
        checkCard.setEmployeeId(matchVo.getEmployeeId());
        checkCard.setAttFileId(matchVo.getAttFileId());
        checkCard.setAttFileBoId(matchVo.getAttFileBoId());
        checkCard.setWeek(matchVo.getWeek());
        checkCard.setDateTypeId(matchVo.getDateTypeId());
        checkCard.setOrgId(matchVo.getOrgId());
        checkCard.setAttCard(matchVo.getAttCardNo());
        checkCard.setShiftDate(matchVo.getLocalDate());
        checkCard.setShiftId(matchVo.getShift().getId());

        // 按照取卡配置的顺序处理休息时段获取打卡记录
        // 取卡配置的休息时段记录与班次休息时段一一对应，仅处理开启校验卡的记录
        List<CheckCardEntry> entryList = new ArrayList<>(needCheckList.size());
        // Row i of the configuration goes with rest detail i. Rows with checking turned off
        // produce no entry, so the entry list can be shorter than the number of rest periods.
        for (int i = 0; i < restShiftDetail.size(); i++) {
            ShiftDetail detail = restShiftDetail.get(i);
            DynamicObject rest = takeCardConfigRest.get(i);
            if (!rest.getBoolean("isopenvalid")) {
                continue;
            }
            // 校验卡明细信息
            CheckCardEntry entry = new CheckCardEntry();
            entry.setPointDesc(detail.getShiftPeriodId());
            // 本地时间
            LocalDateTime restStartDateTime = CardMatchHelper.getAbsoluteDateTime(matchVo.getLocalDate(), detail.getRefStartDay(), detail.getShiftStartDate());
            // 计算UTC时间
            LocalDateTime restStartUtc = restStartDateTime.minusHours(matchVo.getTimeDiff());
            // 本地时间
            LocalDateTime restEndDateTime = CardMatchHelper.getAbsoluteDateTime(matchVo.getLocalDate(), detail.getRefEndDay(), detail.getShiftEndDate());
            // 计算UTC时间
            LocalDateTime restEndUtc = restEndDateTime.minusHours(matchVo.getTimeDiff());
            // 存在打卡记录才进行校验卡的处理
            if (!CollectionUtils.isEmpty(signCardList)) {
                // 填充校验卡明细信息
                entry = fillCheckCard(entry, signCardList, multiCard, restStartUtc, restEndUtc, matchVo);
            }
            // The entry is added even when no punch was found. In that case it carries only its
            // period id.
            entryList.add(entry);
        }
        // The check card is added once per shift even if no entry received a punch.
        checkCard.setEntryList(entryList);
        // 保存校验卡集合数据
        taskVo.getCheckCardSet().add(checkCard);
    }

    /**
     * Returns the same entry object it was given. It is filled from the first sign card, in list
     * order, that falls inside the rest window and is not already used by the multi-card.
     */
    private static CheckCardEntry fillCheckCard(CheckCardEntry entry, List<SignCard> signCardList, MultiCard multiCard, LocalDateTime restStartUtc, LocalDateTime restEndUtc, MatchVo matchVo) {
        LocalDate localDate = matchVo.getLocalDate();
        for (SignCard signCard : signCardList) {
            LocalDateTime signPointUtc = signCard.getSignPointUtc();
            long sourceId = signCard.getSource();
            // Both ends of the window are inclusive: a punch exactly at the rest start or end
            // counts.
            if (!(restStartUtc.compareTo(signPointUtc) <= 0 && signPointUtc.compareTo(restEndUtc) <= 0)) {
                continue;
            }
            // 剔除已作为有效卡点存储到多卡记录中的卡点
            List<MultiCardEntry> entries = multiCard.getEntryList();
            boolean legal = true;
            for (MultiCardEntry multiCardEntry : entries) {
                // A punch is excluded only when a multi-card entry has both the same UTC point and
                // the same source. The same instant from another source is still allowed.
                if (null == multiCardEntry.getMultiPointUtc() || !multiCardEntry.getMultiPointUtc().isEqual(signPointUtc)) {
                    continue;
                }
                if (null == multiCardEntry.getSourceId() || sourceId != multiCardEntry.getSourceId()) {
                    continue;
                }
                legal = false;
                break;
            }
            if (!legal) {
                continue;
            }
            // The first usable punch is copied and the method returns at once, so later punches in
            // the window are ignored.
            entry.setTimeZoneId(signCard.getTimeZoneId());
            entry.setCheckPoint(signCard.getSignPoint());
            entry.setCheckPointUtc(signPointUtc);
            entry.setSource(signCard.getSource());
            entry.setAccessTag(signCard.getAccessTag());
            entry.setDeviceId(signCard.getDeviceId());
            entry.setSignCardId(signCard.getId());
            // 计算标记并赋值
            String pointTag = CardMatchHelper.getPointTag(signCard.getSignPointUtc(), localDate, matchVo.getTimeDiff());
            entry.setPointTag(pointTag);
            entry.setPresetBiz1(signCard.getPresetBiz1());
            entry.setPresetBiz2(signCard.getPresetBiz2());
            return entry;
        }
        // Reached when no punch qualifies. The entry is returned as it came in.
        return entry;
    }

    /**
     * 搜索卡点的结束时间
     *
     * @param matchVo         任务资料对象
     * @param timeSeqList     时段列表
     * @param shiftVo         班次资料对象
     * @param shift           班次资料
     * @param mustSignInfoVos 必打点信息列表
     * @return 搜索卡点的结束时间
     */
    private static LocalDateTime getSearchCardEndPoint(MatchVo matchVo, List<TimeSeq> timeSeqList, ShiftVo shiftVo,
                                                       Shift shift, List<MustSignInfoVo> mustSignInfoVos) {
        // Example: the last period ends at 18:00 local, the after-scope is 30 minutes and the
        // offset is 8. This gives 18:30 local and then 10:30 UTC as the base end of the search.
        String lastRefEndDay = shift.getLastRefEndDay();
        int lastShiftEndDate = shift.getLastShiftEndDate();
        LocalDateTime endTime = getSpecificDateTime(matchVo.getLocalDate(), lastRefEndDay, lastShiftEndDate, timeSeqList,
                false, mustSignInfoVos);
        endTime = endTime.minusHours(matchVo.getTimeDiff());
        LocalDateTime otEndLast = shiftVo.getOtEndLast();
        LocalDateTime mustSignLast = shiftVo.getMustSignLast();
        // 考虑加班
        if (otEndLast != null && mustSignLast.compareTo(otEndLast) < 0) {
            TakeCardRule takeCardRule = matchVo.getTakeCardRule();
            LocalDateTime otDelayEndTime;
            // 以加班延后范围为准, 上下班以时段时间延后
            if (matchVo.getTakeCardRule() != null && takeCardRule.isOvertimeTakeCardMode()
                    && takeCardRule.getOtDelayRange() != null && takeCardRule.getOtDelayRange() > 0) {
                // Example: overtime ends at 12:00 UTC with a delay range of 60 minutes, giving
                // 13:00. That is later than 10:30, so it becomes the end.
                otDelayEndTime = otEndLast.plusMinutes(takeCardRule.getOtDelayRange());
            } else {
                // Without overtime take-card mode or a positive range, the last time sequence's
                // end-after scope is added to the overtime end instead.
                otDelayEndTime = otEndLast.plusMinutes(timeSeqList.get(timeSeqList.size() - 1).getEndAfterScope());
            }
            // Keeps the later of the two times, so overtime can only lengthen the window.
            endTime = endTime.compareTo(otDelayEndTime) > 0 ? endTime : otDelayEndTime;
        } else {
            shiftVo.setOtEndLast(null);
        }
        return endTime;
    }

    /**
     * Returns a local time and does no UTC conversion. Callers subtract the offset themselves.
     */
    private static LocalDateTime getSpecificDateTime(LocalDate matchDate, String refDay, int secDiff, List<TimeSeq> timeSeqList,
                                                     boolean forward, List<MustSignInfoVo> mustSignInfoVos) {
        LocalDateTime absoluteDateTime = CardMatchHelper.getAbsoluteDateTime(matchDate, refDay, secDiff);
        // 存在时段时，按首个/末个必打点的浮动范围（无则取首个/末个时段的浮动范围）前移或后移
        if (!timeSeqList.isEmpty()) {
            if (forward) {
                Optional<MustSignInfoVo> firstMustSign = WTCCollectionIndexUtil.getEleFromList(mustSignInfoVos, 0);
                // When there is no must-sign element at that index, the scope from the first or
                // last time sequence is used instead.
                int minute = firstMustSign.isPresent() ? firstMustSign.get().getsBeforeScope() : timeSeqList.get(0).getStartBeforeScope();
                absoluteDateTime = absoluteDateTime.minusMinutes(minute);
            } else {
                Optional<MustSignInfoVo> lastMustSign = WTCCollectionIndexUtil.getEleFromList(mustSignInfoVos, mustSignInfoVos.size() - 1);
                int minute = lastMustSign.isPresent() ? lastMustSign.get().geteAfterScope() : timeSeqList.get(timeSeqList.size() - 1).getEndAfterScope();
                absoluteDateTime = absoluteDateTime.plusMinutes(minute);
            }
        }
        return absoluteDateTime;
    }

    /**
     * 搜索卡点的开始时间
     *
     * @param matchVo         任务资料对象
     * @param timeSeqList     时段列表
     * @param shiftVo         班次资料对象
     * @param shift           班次资料
     * @param mustSignInfoVos 必打点信息列表
     * @return 搜索卡点的开始时间
     */
    private static LocalDateTime getSearchCardBeginPoint(MatchVo matchVo, List<TimeSeq> timeSeqList, ShiftVo shiftVo,
                                                         Shift shift, List<MustSignInfoVo> mustSignInfoVos) {
        String firstRefStartDay = shift.getFirstRefStartDay();
        int firstShiftStartDate = shift.getFirstShiftStartDate();
        // Uses the start of the shift's first work period, moved earlier by the first must-sign
        // point's before-scope. Example: 08:00 local minus 30 minutes is 07:30, and with an offset
        // of 8 that is 23:30 UTC on the day before.
        LocalDateTime beginTime = getSpecificDateTime(matchVo.getLocalDate(), firstRefStartDay, firstShiftStartDate, timeSeqList,
                true, mustSignInfoVos);
        beginTime = beginTime.minusHours(matchVo.getTimeDiff());
        LocalDateTime otStartFirst = shiftVo.getOtStartFirst();
        LocalDateTime mustSignFirst = shiftVo.getMustSignFirst();
        // 考虑加班
        if (otStartFirst != null && mustSignFirst.compareTo(otStartFirst) > 0) {
            LocalDateTime otDelayBeginTime;
            TakeCardRule takeCardRule = matchVo.getTakeCardRule();
            // 以加班提前范围为准, 上下班以时段时间提前
            if (takeCardRule != null && takeCardRule.isOvertimeTakeCardMode() &&
                    takeCardRule.getOtDelayRange() != null && takeCardRule.getOtDelayRange() > 0) {
                // The same OtDelayRange used for the end is applied here as a lead time. Example:
                // overtime starting at 22:00 UTC with a range of 60 gives 21:00.
                otDelayBeginTime = otStartFirst.minusMinutes(takeCardRule.getOtDelayRange());
            } else {
                otDelayBeginTime = otStartFirst.minusMinutes(timeSeqList.get(0).getStartBeforeScope());
            }
            // 取更靠前的时间
            beginTime = beginTime.compareTo(otDelayBeginTime) > 0 ? otDelayBeginTime : beginTime;
        } else {
            shiftVo.setOtStartFirst(null);
        }
        return beginTime;
    }

    /**
     * 用打卡记录填充多卡记录明细
     *
     * @param signCard
     * @param entry
     * @param matchVo
     */
    private static void fillMultiCard(SignCard signCard, MultiCardEntry entry, MatchVo matchVo) {
        // Copies the punch into the multi-card entry. fillCheckCard later compares the UTC point
        // and source id set here to avoid reusing the same punch.
        LocalDateTime signPointUtc = signCard.getSignPointUtc();
        entry.setEffectivePoint(signCard.getSignPoint());
        entry.setSourceId(signCard.getSource());
        entry.setDeviceId(signCard.getDeviceId());
        entry.setAccessTag(signCard.getAccessTag());
        entry.setMultiPointUtc(signPointUtc);
        entry.setTimeZoneId(signCard.getTimeZoneId());
        // 填充预置业务字段
        entry.setPresetBiz1(signCard.getPresetBiz1());
        entry.setPresetBiz2(signCard.getPresetBiz2());
        // The sign card id is written only when present, so a null id never overwrites an id
        // already on the entry.
        if (null != signCard.getId()) {
            entry.setSignCardId(signCard.getId());
        }
        entry.setApplyReasonId(signCard.getApplyReasonId());
        // 计算标记并赋值
        if (null != matchVo.getLocalDate()) {
            String pointTag = CardMatchHelper.getPointTag(signPointUtc, matchVo.getLocalDate(), matchVo.getTimeDiff());
            entry.setPointTag(pointTag);
        }
    }

    /*
     * Matches punch cards to a shift's must-sign points so that each point gets one effective card.
     * getEffectiveCard builds the must-sign list for a date, sets every UTC point equal to its local
     * time, and builds a ShiftVo holding the first and last points. matchEffectiveCard then walks the
     * entries in order, filling each one from an inner intersection or from cards that pass the
     * legality, range and on/off filters, with the take-card rule applied. Static helpers set the
     * lower and upper card boundaries from the neighbouring shifts' actual signs and daily point tags.
     * The card-sharing rule decides whether a neighbour's card bounds the range or is moved by one
     * second.
     */

	/**
	 * 选择距离最近的打卡点
	 *
	 * @param signCardList   打卡点列表
	 * @param takeCardSameLen 时间距离相同时的取卡方式，1:取最早；其他:取最晚
	 * @param mustSignPoint 应签点
	 * @return 最近的打卡点
	 */
	private static SignCard getRecentPoint(List<SignCard> signCardList, String takeCardSameLen, LocalDateTime mustSignPoint) {
		// A single card is returned without any distance check. The list must not be empty,
		// because get(0) below would throw.
		if (signCardList.size() == 1){
			return signCardList.get(0);
		}
		List<SignCard> result = new ArrayList<>(2);
		result.add(signCardList.get(0));
		// Both times are read as UTC, so only the gap in seconds counts. For a 09:00 point, cards
		// at 08:58 and 09:02 are each 120 seconds away.
		long nearest =
				Math.abs(signCardList.get(0).getSignPointUtc().toInstant(ZoneOffset.UTC).getEpochSecond() - mustSignPoint.toInstant(ZoneOffset.UTC).getEpochSecond());
		for (int index = 1; index < signCardList.size(); index++){
			SignCard signCard = signCardList.get(index);
			long duration =
					Math.abs(signCard.getSignPointUtc().toInstant(ZoneOffset.UTC).getEpochSecond() - mustSignPoint.toInstant(ZoneOffset.UTC).getEpochSecond());
			// Equal distances are kept, so every card that ties for the nearest ends up in result
			// in list order.
			if(nearest >= duration) {
				if (nearest > duration){
					nearest = duration;
					result.clear();
					result.add(signCard);

				}else {
					result.add(signCard);
				}
			}
		}
		if (result.size() ==1){
			return result.get(0);
		}
		// With the 120-second tie above, "1" takes the first tied card in list order (08:58); any
		// other value takes the last (09:02).
		return HRStringUtils.equals("1", takeCardSameLen) ? result.get(0): result.get(result.size() - 1);
	}

	/**
	 * Gives the lower boundary for the entry at index. The last earlier entry that already has an
	 * effective card wins; otherwise the boundary comes from the previous shift, the previous
	 * day's "end" tag and the card-sharing rule.
	 */
	private static LocalDateTime getPreviousEffectiveSignPoint(MatchTaskVo taskVo, List<MultiCardEntry> entryList, MatchVo matchVo, ShiftVo shiftVo,
                                                               int index) {
		// Because index > 0 is tested inside the filter, index 0 always yields an empty list and
		// falls through to the previous-shift logic.
		List<MultiCardEntry> effectiveCardDataList = entryList.stream().filter(entry -> !HRObjectUtils.isEmpty(entry.getEffectivePoint()) && index > 0 && entryList.indexOf(entry) < index).collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(effectiveCardDataList)) {
			return effectiveCardDataList.get(effectiveCardDataList.size() - 1).getMultiPointUtc();
		} else {
			if (null == shiftVo) {
				return null;
			}
			LocalDateTime previousEffectiveSignPoint = shiftVo.getPreActualSignLast();
			TakeCardRule rule = matchVo.getTakeCardRule();
			LocalDateTime prePointTag = null;

			// The previous day's "end" tag is used only when its time lies within
			// [preMustSignLast, mustSignFirst]. A null preMustSignLast removes the lower check.
			Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getEmployeeId());
			if (null != tagMap) {
				LocalDate preDate = matchVo.getLocalDate().minusDays(1);
				Map<String, PointTagLog> map = tagMap.get(preDate);
				// 前一天的打卡标记
				if (null != map) {
					PointTagLog end = map.get("end");
					// 下班有效标记 <= 本班次首个应签点
					if (null != end && null != end.getMultiPointUtc() && !end.getMultiPointUtc().isAfter(shiftVo.getMustSignFirst())) {
						// 下班有效标记 >= 上一班次最后应签点
						if (null == shiftVo.getPreMustSignLast() || !end.getMultiPointUtc().isBefore(shiftVo.getPreMustSignLast())) {
							prePointTag = end.getMultiPointUtc();
						}
					}
				}
			}

			// Without sharing, a card the previous shift already used must not be taken again, so
			// it bounds the range.
			boolean notShare = previousEffectiveSignPoint != null && (rule == null || !rule.isCardShare());
			if (notShare) {
				// 存在上一班次有签卡，且上一班次签退点生成了效打卡，则当前班次签到点不能早于上一班次的签退点。
				if (null != prePointTag) {
					// If the tag is not after the first entry's must point it becomes the
					// boundary; otherwise the previous shift's last must-sign point is used. For
					// example, a tag at 08:30 with a 09:00 point gives 08:30.
					return !prePointTag.isAfter(entryList.get(0).getMustPointUtc()) ? prePointTag : shiftVo.getPreMustSignLast();
				}
				return !previousEffectiveSignPoint.isAfter(entryList.get(0).getMustPointUtc()) ? previousEffectiveSignPoint : shiftVo.getPreMustSignLast();
			}
			// With sharing, the previous shift's card still sets the boundary, but it is loosened
			// as follows.
			if (rule != null && rule.isCardShare() && previousEffectiveSignPoint != null) {
				// 上一班次最后实签卡为签退卡时，取其前1秒
				if (shiftVo.isPreActualSignLastOff()) {
					// When the previous shift's last actual card was a sign-off card, the boundary
					// is set one second before that card.
					return previousEffectiveSignPoint.minusSeconds(1L);
				}
				// 前一班次最后应签点晚于实签签退点时取应签点，否则取实签签退点
				return shiftVo.getPreMustSignLast() != null && shiftVo.getPreMustSignLast().isAfter(previousEffectiveSignPoint) ?
					shiftVo.getPreMustSignLast() : previousEffectiveSignPoint;
			}
			// 不存在上一班次签退卡，且共享，无限制
			return null;
		}
	}

	/**
	 * 获取前一条有效签卡时间
	 *
	 * @param matchVo {@link MatchVo}
	 * @return LocalDateTime
	 */
	private static LocalDateTime getPreviousEffectiveSignPoint(MatchVo matchVo, ShiftVo shiftVo) {
		// Simpler variant that uses no tags or entries. It returns the previous shift's last
		// actual card without sharing, and one second earlier with sharing. It returns null when
		// shiftVo is null or there is no previous actual card.
		LocalDateTime previousEffectiveSignPoint = null;
		if (shiftVo != null) {
			previousEffectiveSignPoint = shiftVo.getPreActualSignLast();
			TakeCardRule rule = matchVo.getTakeCardRule();
			boolean notShare = previousEffectiveSignPoint != null && (rule == null || !rule.isCardShare());
			if (notShare) {
				return previousEffectiveSignPoint;
			} else if (rule != null && rule.isCardShare() && previousEffectiveSignPoint != null) {
				return previousEffectiveSignPoint.minusSeconds(1L);
			}
		}
		return previousEffectiveSignPoint;
	}

	/**
	 * 获取后一条有效签卡时间
	 *
	 * @param matchVo {@link MatchVo}
	 * @return LocalDateTime
	 */
	private static LocalDateTime getNextEffectiveSignPoint(MatchTaskVo taskVo, MatchVo matchVo, ShiftVo shiftVo) {
		// Mirror of the lower boundary: gives the upper limit from the next shift's first actual
		// card or the next day's "start" tag, under the same sharing rule.
		if (!HRObjectUtils.isEmpty(shiftVo)) {
			TakeCardRule rule = matchVo.getTakeCardRule();
			LocalDateTime nextEffectiveSignPoint = shiftVo.getNextActualSignFirst();
			LocalDateTime nextSignPointTag = getNextShiftPointTag(nextEffectiveSignPoint, taskVo, matchVo, shiftVo);
			// A tag alone is enough to switch to the non-sharing path, even when the next shift
			// has no actual card.
			boolean notShare = (nextEffectiveSignPoint != null || nextSignPointTag != null) && (rule == null || !rule.isCardShare());
			if (notShare) {
				// The current shift's last must-sign point. This throws if the must-sign list is
				// empty.
				LocalDateTime last = matchVo.getShiftMustSignList().get(matchVo.getShiftMustSignList().size() - 1).getAbsoluteSignUtc();
				// 若有次日上班标记，则比较标记点与应签点集合最后一条的时间大小
				if (null != nextSignPointTag) {
					// A tag at or after the last point becomes the boundary; otherwise the next
					// shift's first must-sign point is used.
					return !nextSignPointTag.isBefore(last) ? nextSignPointTag : shiftVo.getNextMustSignFirst();
				}
				// 下一班次首条实签卡晚于本班次最后应签点时取该卡，否则取下一班次首个应签点
				return nextEffectiveSignPoint.isAfter(last) ? nextEffectiveSignPoint :
					shiftVo.getNextMustSignFirst();
			} else if (rule != null && rule.isCardShare() && nextEffectiveSignPoint != null) {
				// With sharing, the boundary is pushed one second after the next shift's first
				// card.
				return nextEffectiveSignPoint.plusSeconds(1L);
			}
		}
		// Null means no upper limit: there is no next-shift card or tag, or sharing applies with
		// only a tag.
		return null;
	}

	/**
	 * Returns the next day's "start" tag only when it lies within [mustSignLast,
	 * nextMustSignFirst]; a null nextMustSignFirst removes the upper check. Otherwise it returns
	 * null.
	 */
	private static LocalDateTime getNextShiftPointTag(LocalDateTime nextEffectiveSignPoint, MatchTaskVo taskVo, MatchVo matchVo, ShiftVo shiftVo) {
		Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getEmployeeId());

        if (null != tagMap) {
            LocalDate nextDate = matchVo.getLocalDate().plusDays(1);
            Map<String, PointTagLog> map = tagMap.get(nextDate);
            // 次日的打卡标记
            if (null != map) {
                PointTagLog start = map.get("start");
                // 上班标记签卡 >= 当前下班时间
                if (null != start && null != start.getMultiPointUtc() && !start.getMultiPointUtc().isBefore(shiftVo.getMustSignLast())) {
                    // 上班标记签卡 <= 次日应该上班时间
                    if (null == shiftVo.getNextMustSignFirst() || !start.getMultiPointUtc().isAfter(shiftVo.getNextMustSignFirst())) {
						return start.getMultiPointUtc();
					}
                }
            }
        }
		return null;
	}

	/**
	 * 根据应签点列表生成班次vo
	 *
	 * @return {@link ShiftVo}
	 */
	private static ShiftVo generateShiftVo(List<MustSignInfoVo> shiftMustSignList, MatchVo matchVo) {
		// Both ends stay null for an empty list. setCoreWorkTime then adds the core-time data from
		// the shift.
		LocalDateTime shiftFirstDateTime = null;
		LocalDateTime shiftLastDateTime = null;
		if (!CollectionUtils.isEmpty(shiftMustSignList)) {
			shiftFirstDateTime = shiftMustSignList.get(0).getAbsoluteSignUtc();
			shiftLastDateTime = shiftMustSignList.get(shiftMustSignList.size() - 1).getAbsoluteSignUtc();
		}
		ShiftVo shiftVo = new ShiftVo();
		shiftVo.setMustSignFirst(shiftFirstDateTime);
		shiftVo.setMustSignLast(shiftLastDateTime);
		setCoreWorkTime(matchVo.getShift(), shiftVo, matchVo);
		return shiftVo;
	}

	/**
	 * 获取班次范围内的有效签卡。
	 *
	 *
	 * @param signCardList 员工当前日期前后一天的所有打卡签卡。打卡时间为UTC时间。
	 * @param shift       班次
	 * @return List<MultiCardEntryDTO>
	 */
	public static List<MultiCardEntryDTO> getEffectiveCard(List<SignCardDTO> signCardList, Shift shift, TakeCardRule takeCardRule, LocalDate matchDate ) {
        // A missing shift gives an empty list rather than null.
        if (shift == null ) {
            return new ArrayList<>();
        }
        List<ShiftDetail> shiftDetailList = shift.getShiftDetailList();
        // takeCardRule is dereferenced here, so it must not be null.
        List<MustSignInfoVo> shiftMustSignList =
        		CardMatchHelper.getShiftMustSignList(shiftDetailList,
						takeCardRule.getTimeSeqList(),matchDate);
        for (MustSignInfoVo mustSignInfoVo: shiftMustSignList) {
        	// UTC is set equal to local time, which is consistent with the zero time differences
        	// set below.
        	mustSignInfoVo.setAbsoluteSignUtc(mustSignInfoVo.getAbsoluteSign());
		}
        // No employee id is set, so the entries created from this MatchVo carry a null employee.
        MatchVo matchVo = new MatchVo();
        matchVo.setTimeDiff(0);
        matchVo.setPreTimeDiff(0);
        matchVo.setNextTimeDiff(0);
        matchVo.setShift(shift);
        matchVo.setShiftMustSignList(shiftMustSignList);
        matchVo.setLocalDate(matchDate);
        ShiftVo shiftVo = generateShiftVo( shiftMustSignList, matchVo);
        List<MultiCardEntryDTO> entryList =
                initMultiCardEntryForTrial(matchVo);
        // The rule is set after initMultiCardEntryForTrial, so that call runs while the MatchVo
        // has no take-card rule.
        matchVo.setTakeCardRule(takeCardRule);
        return matchEffectiveCard(entryList ,  matchVo, signCardList, shiftVo);
    }

    private static List<MultiCardEntryDTO> matchEffectiveCard(List<MultiCardEntryDTO>  entryList, MatchVo matchVo ,List<SignCardDTO> signCardList, ShiftVo shiftVo){
		// Without cards, the entries from initialisation are returned unchanged instead of the
		// result list built at the end.
		if (CollectionUtils.isEmpty(signCardList)) {
			return entryList;
		}
		List<SignCard> signCards = new ArrayList<>(signCardList.size());
		for (SignCardDTO dto : signCardList) {
			SignCard signCard = new SignCard();
			// Each Date is turned into a LocalDateTime in the system zone, and the same value goes
			// into both the UTC and local fields.
			signCard.setSignPointUtc(dto.getSignDateTimeUtc().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
			signCard.setSignPoint(dto.getSignDateTimeUtc().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
			signCards.add(signCard);
		}
		List<MultiCardEntry> multiCardEntries = new ArrayList<>(entryList.size());
		for (MultiCardEntryDTO dto : entryList) {
			MultiCardEntry entry = new MultiCardEntry();
			entry.setEmployeeId(matchVo.getEmployeeId());
			entry.setMatchDate(matchVo.getLocalDate());
			entry.setMustPoint(dto.getMustPoint().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
			entry.setMustPointUtc(dto.getMustPointUtc().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
			entry.setPointDescId(dto.getPointDescId());
			multiCardEntries.add(entry);
		}
        TakeCardRule takeCardRule = matchVo.getTakeCardRule();
        boolean restCardShare = takeCardRule.isRestCardShare();
        // 标记在休息时间段内的签卡。
        markSignCardBetweenRestTime(matchVo.getShift(), signCards, matchVo);

        for (MultiCardEntry entry : multiCardEntries) {
            // indexOf finds the true position here, because every entry is a new object.
            int index = multiCardEntries.indexOf(entry);
            // 已填充
            if (entry.getEffectivePoint() != null) {
                continue;
            }

            // 应签卡片内部交集处理，将交集取的卡片分别填充到前后应签点中
            Tuple<SignCard, SignCard> tuple = processShiftInnerIntersection(matchVo, signCards,multiCardEntries, index);
            // An intersection fills this entry and the next one together, so the next entry must
            // exist. The loop then skips the next entry through the check above.
            if (tuple != null) {
                fillMultiCard(tuple.getKey(), entry, matchVo);
                fillMultiCard(tuple.getValue(), multiCardEntries.get(index + 1), matchVo);
                continue;
            }

            // 合法有效的考勤卡。
            List<SignCard> legalSignCards = getLegalSignCards(new MatchTaskVo(), shiftVo,entry, multiCardEntries, signCards, matchVo,null);

            List<MustSignInfoVo> mustSignInfoList = matchVo.getShiftMustSignList();
            MustSignInfoVo info = mustSignInfoList.get(index);
            // 取卡范围的开始
            LocalDateTime startDateTime = getSignRangeStart(index, mustSignInfoList, shiftVo);
            // 取卡范围的结束
            LocalDateTime endDateTime = getSignRangeEnd(index, mustSignInfoList, shiftVo);

            // 根据取卡范围，过滤掉不在范围内的打卡记录
			List<SignCard> finalSignCards =
					legalSignCards.stream()
							.filter(sign -> {
								// The range is closed. For 08:00–10:00, cards at 08:00 and 10:00
								// are kept and a card at 10:01 is dropped.
								return startDateTime.isBefore(sign.getSignPointUtc()) && endDateTime.isAfter(sign.getSignPointUtc())||
										startDateTime.equals(sign.getSignPointUtc()) || // 支持闭区间
										endDateTime.equals(sign.getSignPointUtc());
							})
							.collect(Collectors.toList());

            if (CollectionUtils.isEmpty(finalSignCards)) {
                continue;
            }
            // 上下班卡过滤，应签点是上班卡时排除下班卡，应签点是下班卡时排除上班卡。
            boolean isSignOn = info.getSignOn();
            finalSignCards =
					finalSignCards.stream().filter(sign -> {
						// A sign-on point drops cards tagged "off", and a sign-off point drops
						// cards tagged "on". Cards with any other tag, or none, pass both filters.
						return isSignOn ? !StringUtils.equals("off", sign.getAccessTag())
								: !StringUtils.equals("on", sign.getAccessTag());
					}).collect(Collectors.toList());

            if ( CollectionUtils.isEmpty(finalSignCards)) {
                continue;
            }

            // 按取卡规则填充，需参考前一应签点
            MultiCardEntry preEntry = null;
            // The first entry has no previous entry, so null is passed.
            if (index > 0) {
                preEntry = multiCardEntries.get(index - 1);
            }
            fillMultiCardByTakeCardRuleWithPreEntry(info, finalSignCards, entry,matchVo,
                    preEntry, restCardShare);
        }
        // The output has one DTO per entry in the same order. Each carries only an effective
        // point, taken from multiPointUtc and left null when nothing matched.
        int size = multiCardEntries.size();
		List<MultiCardEntryDTO> result = new ArrayList<>(size);
		Iterator<MultiCardEntry> iterator = multiCardEntries.iterator();
		while (iterator.hasNext()) {
			MultiCardEntry entry = iterator.next();
			MultiCardEntryDTO dto = new MultiCardEntryDTO();
			if(null != entry.getMultiPointUtc()){
				dto.setEffectivePoint(Date.from(entry.getMultiPointUtc().atZone(ZoneId.systemDefault()).toInstant()));
			}
            result.add(dto);
		}
		return result;
    }

	/**
	 * Returns the first time-zone record of the attendance file whose start and end dates cover
	 * date, both ends included. It returns null when the file has no records or none match.
	 */
	private static TimeZoneVo getTimeDiff(MatchTaskVo taskVo, LocalDate date, MatchVo matchVo) {
		//筛选出考勤日期对应的时区
		List<DynamicObject> timeZoneList = taskVo.getTimeZoneMap().get(matchVo.getAttFileBoId());
		if (CollectionUtils.isEmpty(timeZoneList)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("取卡匹配任务,员工[{}]在考勤日期[{}]不存在考勤档案的时区信息", matchVo.getEmployeeId(), date);
			}
			return null;
		}

		for (DynamicObject timeZone : timeZoneList) {
			LocalDate start = WTCDateUtils.toLocalDate(timeZone.getDate("startdate"));
			LocalDate end = WTCDateUtils.toLocalDate(timeZone.getDate("enddate"));
			int timeDiff = timeZone.getInt("tz.timedif");
			if (start == null || start.compareTo(date) > 0 || end == null || end.compareTo(date) < 0) {
				continue;
			}
			TimeZoneVo vo=new TimeZoneVo();
			vo.setTimeDiff(timeDiff);
			vo.setTimeZoneId(timeZone.getLong("tz.id"));
			return vo;
		}

		return null;
	}

	/**
	 * Logs the milliseconds elapsed since start, and only at debug level.
	 */
	private void costLog(String message, long start) {
        if (LOG.isDebugEnabled()) {
            long now = System.currentTimeMillis();
            LOG.debug("cardmatch, step[{}], cost[{}]ms", message, now - start);
        }
    }

	private static void beforeIntersectionLog(BeforeCardMatchIntersectionEventArgs param, CardMatchIntersectionExtPlugin extPlugin) {
		// The plugin runs before the log line, so the logged isNeedIntersection is the value the
		// plugin left.
		extPlugin.beforeIntersection(param);
		if (LOG.isDebugEnabled()) {
			LOG.debug(
					"cardmatch,【二开埋点】交集扩展方法:[beforeIntersection]调用开始,调用扩展类：{},员工[{}],匹配日期[{}],是否继续执行交集取卡[{}]",
					extPlugin.getClass().getName(), param.getMatchVoExt().getEmployeeId(), param.getMatchVoExt().getLocalDate(), param.isNeedIntersection());
		}
	}

	private static void afterCardMatchingSingleLog(AfterCardMatchEventArgs param, MatchTaskVo taskVo, AfterCardMatchExtPlugin extPlugin) {
		if (LOG.isInfoEnabled()) {
			LOG.info("cardmatch,【二开埋点】取卡匹配逻辑计算完成扩展方法:[afterCardMatching]调用开始,调用扩展类：{}",
					extPlugin.getClass().getName());
		}
		// The plugin can change the matched cards through param.
		extPlugin.onAdjustMultiCard(param);
		// The plugin's map is stored under "multiCardExtMap" only when it is not empty, replacing
		// any earlier value.
		if (!HRMapUtils.isEmpty(param.getMulTiCardExtMap())) {
			taskVo.getExtMap().put("multiCardExtMap", param.getMulTiCardExtMap());
		}
	}

	/**
	 * Same steps as the single-employee variant: log, call the plugin, then store a non-empty ext
	 * map.
	 */
	private static void afterCardMatchingBatchLog(AfterCardMatchEventArgs param, MatchTaskVo taskVo, AfterCardMatchExtPlugin extPlugin) {
		if (LOG.isInfoEnabled()) {
			LOG.info("cardmatch,【二开埋点】取卡匹配逻辑计算完成扩展方法:[afterCardMatching]调用开始,调用扩展类：{}",
					extPlugin.getClass().getName());
		}
		extPlugin.onAdjustMultiCard(param);
		if (!HRMapUtils.isEmpty(param.getMulTiCardExtMap())) {
			taskVo.getExtMap().put("multiCardExtMap", param.getMulTiCardExtMap());
		}
	}
}
