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
package kd.wtc.wtpm.business.cardmatch;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.wtc.wtbs.common.enums.AttModeEnum;
import kd.wtc.wtbs.common.model.bill.tp.TpBillEntryEntityValidVo;
import kd.wtc.wtbs.common.model.bill.tp.TpBillWithTimeVo;
import kd.wtc.wtbs.common.model.bill.tp.TpEntryValidTimeVo;
import kd.wtc.wtbs.common.model.bill.va.VaBillEntryEntityValidVo;
import kd.wtc.wtbs.common.model.bill.va.VaBillWithTimeVo;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;
import kd.wtc.wtbs.common.model.sign.TimeSeq;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.common.vo.cardmatch.ExLogVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchDetailVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.ShiftVo;
import kd.wtc.wtpm.common.vo.cardmatch.TaskSummaryVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;
import kd.wtc.wtpm.enums.MatchStatusEnum;

/**
 * description:考勤档案考勤日匹配任务
 */
public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {

    /**
     * Used only for debug traces, each guarded by isDebugEnabled so the message arguments are not
     * built when debug is off.
     */
    private static final Log LOG = LogFactory.getLog(CardMatchServiceImpl.class);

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
            List<MustSignInfoVo> preShiftMustSignList = CardMatchHelper
                .getShiftMustSignList(nextShift.getShiftDetailList(), nextTimeSeqList, matchVo.getLocalDate().plusDays(1));
            if (WTCCollections.isNotEmpty(preShiftMustSignList)) {
                nextShiftEarliestStartTimeMustSign = preShiftMustSignList.stream().filter(MustSignInfoVo::getSignOn)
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
        List<TpBillWithTimeVo> tpBillMap = taskVo.getTpBillMap().get(matchVo.getAttFileBoId());
        if (matchVo.getTakeCardRule().isTpApplyTakeCard() && !CollectionUtils.isEmpty(shiftMustSignList)) {
            if (tpBillMap == null || tpBillMap.size() == 0) {
                return;
            }
            TakeCardRule takeCardRule = matchVo.getTakeCardRule();
            for (MustSignInfoVo mustSign : shiftMustSignList) {
                // The position is needed to find the neighbouring points in the list.
                int index = shiftMustSignList.indexOf(mustSign);
                // A new list for each point, so entries found for one point never affect another.
                List<TpEntryValidTimeVo> containAbsoluteSignList = new ArrayList<>(1);
                for (TpBillWithTimeVo timeVo : tpBillMap) {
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
                        Date mustSignOnTime = WTCDateUtils.toDate(mustSign.getAbsoluteSign());
                        long diffLong = mustSignOnTime.getTime() - earliestStartDate.getTime();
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
                        Date mustSignOnTime = WTCDateUtils.toDate(mustSign.getAbsoluteSign());
                        long diffLong = latestEndDate.getTime() - mustSignOnTime.getTime();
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

}
