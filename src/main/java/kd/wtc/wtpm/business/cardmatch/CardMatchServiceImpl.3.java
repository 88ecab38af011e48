/*
 * Runs card matching for one employee inside a match task. The employee's attendance file records
 * are grouped by boid and each group is sorted by "bsed". Each group is then either marked as not
 * calculated or matched day by day. Every group adds one MatchDetailVo to the task's detail list,
 * and problems become ExLogVo entries in the task's exception log list; both lists live on the
 * shared MatchTaskVo. Per-day work goes through CardMatchHelper setters and the inherited
 * isLegalMatch, isLegalSingleMatch and processSingleMatch. Manual or AD-triggered runs then call
 * after-match extension plugins and batch-save effective cards.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchEventArgs;
import kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchExtPlugin;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.business.task.executor.WTCShardingAbleTask;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.model.attfile.FileEmpPosOrgRelDto;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.business.ext.model.cardmatch.CardMatchTaskVoExtImpl;
import kd.wtc.wtpm.common.vo.cardmatch.ExLogVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchDetailVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;
import kd.wtc.wtpm.constants.sign.CardMatchKDString;
import kd.wtc.wtpm.enums.MatchStatusEnum;

/**
 * Per-day checks and matching come from MatchService; this class builds the per-group, per-record
 * and per-day work around them.
 */
public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {

    private static final Log LOG = LogFactory.getLog(CardMatchServiceImpl.class);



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
                    afterExtPluginProxy.invokeReplace(plugin -> _lambda$singleAttMatch$8(param, taskVo, plugin));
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
                // several records, a record whose window is empty is not caught here and goes on
                // to getLocalDates.
                detail.setMatchStatusEnum(MatchStatusEnum.FAIL);
                ExLogVo exLog = initExLogVo(taskVo, attFiles.get(0), WTCDateUtils.toLocalDate(start));
                String msg = CardMatchKDString.notInAttFileEffectiveDate();
                exLog.setDesc(WTCDateUtils.toLocalDate(start).toString() + "~" + taskVo.getEnd().toString() + msg);
                taskVo.getExLogList().add(exLog);
                //直接处理下条档案记录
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
                    // before matchStart. Unlike the start case, the message covers the whole match
                    // span.
                    ExLogVo exLog = initExLogVo(taskVo, attFile, actualDateList.get(0));
                    exLog.setType(1);
                    String msg = CardMatchKDString.empPosOrgRelTips(WTCDateUtils.toLocalDate(matchStart).toString(),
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
}
