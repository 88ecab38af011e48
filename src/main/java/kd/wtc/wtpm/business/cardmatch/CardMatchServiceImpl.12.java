/*
 * Works out, for one employee's shift on a match date, the time limits used when matching clock-in
 * records, and builds rest-period check-card records. The time limits are the next shift's first
 * must-sign point and first actual punch, the fallback limits two days away, and a search window
 * widened for overtime. Must-sign points are turned into UTC by subtracting a per-shift hour
 * offset. The results are written into the shared ShiftVo, and check cards are added to the task's
 * check-card set. Most limits are set only while the fields they fill are still null, so the order
 * in which the helpers run changes the outcome.
 */
package kd.wtc.wtpm.business.cardmatch;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.evaluation.ShiftDetail;
import kd.wtc.wtbs.common.model.sign.CheckCard;
import kd.wtc.wtbs.common.model.sign.CheckCardEntry;
import kd.wtc.wtbs.common.model.sign.MultiCard;
import kd.wtc.wtbs.common.model.sign.MultiCardEntry;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;
import kd.wtc.wtbs.common.model.sign.TimeSeq;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.ShiftVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

/**
 * Stateless apart from the logger: every helper is static and works only on the ShiftVo,
 * MatchTaskVo and MatchVo passed to it, writing its results back into them.
 */
public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {
    private static final Log LOG = LogFactory.getLog(CardMatchServiceImpl.class);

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
     * @param isUpShift 是否是前班
     * @return 前班的最后一个必打点或后班的第一个必打点，无则为null
     */
    private static LocalDateTime getAbsoluteMustSignPoint(LocalDate calculateDate, MatchVo matchVo, ShiftVo shiftVo, boolean isUpShift) {
        // One branch reads the previous shift and the other the next shift. Each uses its own time
        // difference, so the two shifts can be in different time zones.
        List<MustSignInfoVo> mustSignInfoList;
        if (isUpShift) {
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
            MustSignInfoVo mustSignInfoVo = mustSignInfoList.get(isUpShift ? mustSignInfoList.size() - 1 : 0);
            LocalDateTime absoluteMustSignPoint = mustSignInfoVo.getAbsoluteSignUtc();
            // Besides returning the point, this method writes it into shiftVo as a side effect,
            // into preMustSignLast or nextMustSignFirst.
            if (isUpShift) {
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
    private static LocalDateTime getSpecificDateTime(LocalDate matchDate, String refDay, int startDate, List<TimeSeq> timeSeqList,
                                                     boolean forward, List<MustSignInfoVo> mustSignInfoVos) {
        LocalDateTime absoluteDateTime = CardMatchHelper.getAbsoluteDateTime(matchDate, refDay, startDate);
        // 存在时段时，按首个/末个必打点的浮动范围（无则取首个/末个时段的浮动范围）前移或后移
        if (!timeSeqList.isEmpty()) {
            if (forward) {
                Optional<MustSignInfoVo> eleFromList = WTCCollectionIndexUtil.getEleFromList(mustSignInfoVos, 0);
                // When there is no must-sign element at that index, the scope from the first or
                // last time sequence is used instead.
                int minute = eleFromList.isPresent() ? eleFromList.get().getsBeforeScope() : timeSeqList.get(0).getStartBeforeScope();
                absoluteDateTime = absoluteDateTime.minusMinutes(minute);
            } else {
                Optional<MustSignInfoVo> eleFromList = WTCCollectionIndexUtil.getEleFromList(mustSignInfoVos, mustSignInfoVos.size() - 1);
                int minute = eleFromList.isPresent() ? eleFromList.get().geteAfterScope() : timeSeqList.get(timeSeqList.size() - 1).getEndAfterScope();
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
        String lastRefStartDay = shift.getLastRefStartDay();
        int lastShiftStartDate = shift.getLastShiftStartDate();
        // Uses the shift's lastRefStartDay and lastShiftStartDate, moved earlier by the first
        // must-sign point's before-scope. Example: 08:00 local minus 30 minutes is 07:30, and with
        // an offset of 8 that is 23:30 UTC on the day before.
        LocalDateTime beginTime = getSpecificDateTime(matchVo.getLocalDate(), lastRefStartDay, lastShiftStartDate, timeSeqList,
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
}
