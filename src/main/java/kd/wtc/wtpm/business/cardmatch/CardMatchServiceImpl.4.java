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
package kd.wtc.wtpm.business.cardmatch;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateResult;
import kd.sdk.wtc.wtp.business.archctrl.model.DateRange;
import kd.wtc.wtbs.common.enums.AttModeEnum;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.model.evaluation.DutyShift;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;
import kd.wtc.wtbs.common.model.sign.TimeSeq;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.common.vo.cardmatch.ExLogVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchDetailVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.TaskSummaryVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;
import kd.wtc.wtpm.constants.sign.CardMatchKDString;
import kd.wtc.wtpm.enums.MatchStatusEnum;

/**
 * 卡机匹配服务
 */
public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {
    private static final Log LOG = LogFactory.getLog(CardMatchServiceImpl.class);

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
            boolean flag;
            boolean isOff = matchVo.getShift().isOff();
            if (isOff && matchVo.getShift().getOffNonPlan()){
                flag = processOffShift(taskVo, matchVo);
            }else {
                flag = processNotOffShift(taskVo, matchVo, exLog, detailVo, summary);
            }

            if (!flag){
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
}
