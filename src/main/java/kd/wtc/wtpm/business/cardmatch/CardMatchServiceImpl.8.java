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
package kd.wtc.wtpm.business.cardmatch;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wtpm.business.cardmatch.BeforeCardMatchIntersectionEventArgs;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchIntersectionExtPlugin;
import kd.sdk.wtc.wtpm.model.cardmatch.SignCardExt;
import kd.wtc.wtbs.common.enums.signcard.TaskCardModeEnum;
import kd.wtc.wtbs.common.model.sign.MultiCardEntry;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtpm.business.ext.model.cardmatch.CardMatchTaskVoExtImpl;
import kd.wtc.wtpm.business.ext.model.cardmatch.MatchVoExtImpl;
import kd.wtc.wtpm.business.ext.model.cardmatch.SignCardExtImpl;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.ShiftVo;
import kd.wtc.wtpm.common.vo.cardmatch.TakeCardRangeVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

/**
 * 刷卡点匹配
 */
public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {
    /**
     * In the shown code this is written only for debug traces of the effective-point bounds and
     * the legal-card count.
     */
    private static final Log LOG = LogFactory.getLog(CardMatchServiceImpl.class);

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
        SignCard signCard = null;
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
        SignCard signCard;
        LocalDateTime preMultiPointUtc = preEntry.getMultiPointUtc();
        String takeCardRule = mustSign.getTakeCardRule();
        String takeCardSameLen = mustSign.getTakeCardSameLen();
        // An unrecognised rule code, or no qualifying card, ends with null.
        if (TaskCardModeEnum.EARLIEST.getCode().equals(takeCardRule)) {
            for (SignCard card : signCards) {
                if (card.getSignPointUtc().compareTo(preMultiPointUtc) > 0 ||
                        (card.getSignPointUtc().compareTo(preMultiPointUtc) == 0 && card.isBetweenRestTime())) {
                    signCard = card;
                    return signCard;
                }
            }
        } else if (TaskCardModeEnum.LATEST.getCode().equals(takeCardRule)) {
            for (int i = signCards.size() - 1; i >= 0; i--) {
                SignCard card = signCards.get(i);
                if (card.getSignPointUtc().compareTo(preMultiPointUtc) > 0 ||
                        (card.getSignPointUtc().compareTo(preMultiPointUtc) == 0 && card.isBetweenRestTime())) {
                    signCard = card;
                    return signCard;
                }
            }
        } else if (TaskCardModeEnum.FORWARD.getCode().equals(takeCardRule)) {
            // FORWARD first keeps cards at or before the absolute sign point, then takes the
            // latest one that clears the previous entry's point.
            signCards = signCards.stream().filter(signCard1 -> signCard1.getSignPointUtc().compareTo(mustSign.getAbsoluteSignUtc()) <= 0).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(signCards)) {
                return null;
            }
            for (int i = signCards.size() - 1; i >= 0; i--) {
                SignCard card = signCards.get(i);
                if (card.getSignPointUtc().compareTo(preMultiPointUtc) > 0 ||
                        (card.getSignPointUtc().compareTo(preMultiPointUtc) == 0 && card.isBetweenRestTime())) {
                    signCard = card;
                    return signCard;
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
            signCard = nextRecentList.get(0);
            return signCard;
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
            taskVo.getIntersectionExtPluginProxy().invokeReplace(extPlugin -> _lambda$processIntersectionExt$35(param, (CardMatchIntersectionExtPlugin) extPlugin));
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

}
