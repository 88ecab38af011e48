/*
 * Builds card-matching results for one employee on one off shift. It computes a UTC punch window
 * from the take-card rule's off-shift offsets. That window is narrowed by the next day's first
 * must-sign point and by neighbouring shifts' must-sign points, and the punches inside it are then
 * filtered. In once-card mode a single card is saved. In many-card mode exactly two entries
 * (start, end) are built, each filled in priority order: point-tag log, then the locked on-card,
 * then a rule search. The results are written into the task's shared multi-card set and its
 * per-employee workStartMap/workEndMap.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.constants.takecard.CardRuleConstants;
import kd.wtc.wtbs.common.enums.AttModeEnum;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.sign.MultiCard;
import kd.wtc.wtbs.common.model.sign.MultiCardEntry;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.wtbd.common.enums.TakeCardRuleRefDayEnum;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.OffRangeVo;
import kd.wtc.wtpm.common.vo.cardmatch.ShiftVo;
import kd.wtc.wtpm.common.vo.cardmatch.TimeZoneVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {

    private static final Log LOG = LogFactory.getLog(CardMatchServiceImpl.class);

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
            List<DynamicObject> ruleList = (List<DynamicObject>) taskVo.getRuleMap().get(ruleBoId);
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
}
