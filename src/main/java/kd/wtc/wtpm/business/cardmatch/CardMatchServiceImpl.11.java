/*
 * Prepares attendance card matching for one employee's shift day and picks the single card for
 * shifts that use one. initMultiCard turns the shift's must-sign points into MultiCardEntry rows.
 * generateShiftVo and generateOffShiftVo build a ShiftVo that gathers bounds from the previous and
 * next day, overtime and core work time. calculateOnceCard filters the sign cards against those
 * bounds and picks one by the shift's single-card mode, and processOnceCard hands the result to
 * CardMatchHelper.saveOnceCard. The ShiftVo is shared state: it must be filled first, because the
 * range helpers read its offsets and getSignRangeEnd uses it without a null check.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.enums.signcard.OnceCardModeEnum;
import kd.wtc.wtbs.common.enums.signcard.TaskCardModeEnum;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.evaluation.ShiftDetail;
import kd.wtc.wtbs.common.model.sign.MultiCard;
import kd.wtc.wtbs.common.model.sign.MultiCardEntry;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.OffRangeVo;
import kd.wtc.wtpm.common.vo.cardmatch.ShiftVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

/**
 * Holds only private static helpers. Calls such as getNextEffectiveSignPoint, processNextShift,
 * getRecentPoint, getAbsoluteMustSignPoint and processPreOffShift are not declared here, so they
 * resolve to inherited MatchService methods.
 */
public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {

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
        SignCard signCard;
        // An empty or null card list returns before any bounds are computed.
        if (CollectionUtils.isEmpty(signCardList)) {
            return null;
        }
        // A null bound from either inherited call means no limit on that side, and its filter step
        // is skipped.
        LocalDateTime nextEffectiveSignPoint = getNextEffectiveSignPoint(taskVo, matchVo, shiftVo);
        LocalDateTime previousEffectiveSignPoint = getPreviousEffectiveSignPoint(matchVo, shiftVo);
        List<SignCard> legalSignCards = signCardList;
        // 签卡须早于下一个有效卡点
        if (null != nextEffectiveSignPoint) {
            // This bound is strict: a card exactly at the next effective point is dropped. Cards
            // with no UTC time are also removed, but only by a filter that actually runs.
            legalSignCards = signCardList.stream().filter(signCard1 ->
                    signCard1.getSignPointUtc() != null && signCard1.getSignPointUtc().isBefore(nextEffectiveSignPoint)).collect(Collectors.toList());
        }
        // 签卡须晚于上一个有效卡点
        if (null != previousEffectiveSignPoint) {
            legalSignCards = legalSignCards.stream().filter(signCard1 ->
                    signCard1.getSignPointUtc() != null && signCard1.getSignPointUtc().isAfter(previousEffectiveSignPoint)).collect(Collectors.toList());
        }

        // Unlike the strict bound above, this one is inclusive. With preMustSignLast at 18:00, a
        // card at 18:00 is kept and a card at 17:59 is dropped.
        if (null != shiftVo && null != shiftVo.getPreMustSignLast()) {
            legalSignCards = legalSignCards.stream().filter(signCard1 ->
                    signCard1.getSignPointUtc() != null && !signCard1.getSignPointUtc().isBefore(shiftVo.getPreMustSignLast())).collect(Collectors.toList());
        }
        // Also inclusive: a card exactly at the next day's first must-sign point survives.
        if (null != shiftVo && null != shiftVo.getNextMustSignFirst()) {
            legalSignCards = legalSignCards.stream().filter(signCard1 ->
                    signCard1.getSignPointUtc() != null && !signCard1.getSignPointUtc().isAfter(shiftVo.getNextMustSignFirst())).collect(Collectors.toList());
        }
        // If every card was filtered out, null is returned and no mode logic runs.
        if (CollectionUtils.isEmpty(legalSignCards)) {
            return null;
        }
        String onceTaskCardMode = matchVo.getShift().getOneCardType();
        List<MustSignInfoVo> mustSignInfoList = matchVo.getShiftMustSignList();

        signCard = getSignCardByOnceTaskCardMode(onceTaskCardMode, mustSignInfoList, shiftVo, legalSignCards, matchVo);
        return signCard;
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


}
