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
package kd.wtc.wtpm.business.cardmatch;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.enums.signcard.TaskCardModeEnum;
import kd.wtc.wtbs.common.model.bill.va.VaBillEntryEntityValidVo;
import kd.wtc.wtbs.common.model.bill.va.VaEntryValidTimeVo;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.evaluation.ShiftDetail;
import kd.wtc.wtbs.common.model.sign.MultiCard;
import kd.wtc.wtbs.common.model.sign.MultiCardEntry;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.ShiftVo;
import kd.wtc.wtpm.common.vo.cardmatch.TakeCardRangeVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

/**
 * All methods here are static, so everything that changes during a run lives in the MatchTaskVo,
 * MatchVo, MultiCard and SignCard objects passed in.
 */
public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {

  private static final Log LOG = LogFactory.getLog(CardMatchServiceImpl.class);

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
    boolean onlyBizTrue = !mustSign.getSignOn() && TaskCardModeEnum.LATEST.getCode().equals(takeCardMode);
    if (onlyBizTrue) {
      MustSignInfoVo nextOnMustSign = index < shiftMustSignList.size() - 1 ? shiftMustSignList.get(index + 1) : null;
      String nextSignOnTakeCardMode = nextOnMustSign != null ? nextOnMustSign.getTakeCardRule() : null;
      onlyBizTrue = TaskCardModeEnum.EARLIEST.getCode().equals(nextSignOnTakeCardMode);
      if (onlyBizTrue) {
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
      // The tag must not be before the previous shift's last must-sign time. Without sharing, it
      // must be after the later time or equal to the must-sign time; with sharing, it may equal
      // the later time. For example, with previous must-sign 18:00 and actual 18:20, a tag at
      // 18:20 is accepted only with sharing, and a tag at 18:00 only without it.
      boolean matched =
          start.getMultiPointUtc() != null && !start.getMultiPointUtc()
              .isBefore(shiftVo.getPreMustSignLast())
              && ((!shiftShare && (start.getMultiPointUtc().compareTo(last) > 0 || start.getMultiPointUtc().compareTo(shiftVo.getPreMustSignLast()) == 0))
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
}
