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
package kd.wtc.wtpm.business.cardmatch;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.wtc.wtbs.common.enums.signcard.TaskCardModeEnum;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.sign.MultiCardEntryDTO;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.wtbd.common.enums.TakeCardRuleRefDayEnum;
import kd.wtc.wtbs.wtom.common.rpc.OtDutyDateStartEndTime;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.OffRangeVo;
import kd.wtc.wtpm.common.vo.cardmatch.ShiftVo;
import kd.wtc.wtpm.common.vo.cardmatch.TakeCardRangeVo;
import kd.wtc.wtpm.common.vo.cardmatch.TimeZoneVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

/**
 * Relies on genOffRangeVo, getTimeDiff, setTakeCardRuleProperties and checkVaCoverMustPoint taken
 * from MatchService.
 */
public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {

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
            Optional<Shift> nextShiftOptional = taskVo.getDutyShift().getCurrShiftHis(matchVo.getAttFileBoId(), nextNextDate);
            if (nextShiftOptional.isPresent() && !nextShiftOptional.get().getOffNonPlan()) {
                Shift nextShift = nextShiftOptional.get();
                long ruleBoId = nextShift.getTakeCardRule().getId();
                // Rule versions are grouped by rule BO id; getDyDate picks the one for that date,
                // and null skips the correction.
                List<DynamicObject> ruleList = taskVo.getRuleMap().get(ruleBoId);
                DynamicObject nextTakeCardRuleDy = SignCardCommonService.getDyDate(ruleList, nextNextDate, true);
                if (null != nextTakeCardRuleDy) {
                    // That day's must points use its own rule version and the time difference
                    // fetched for that date, not the current day's.
                    TakeCardRule nextRule = setTakeCardRuleProperties(nextTakeCardRuleDy, matchVo);
                    List<MustSignInfoVo> shiftMustSignList = CardMatchHelper.getShiftMustSignList(nextShift.getShiftDetailList(),
                            nextRule.getTimeSeqList(), WTCDateUtils.toLocalDate(nextNextDate));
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
            boolean isVaPreLast = checkVaCoverMustPoint(nextInfo, taskVo, matchVo);
            if (isVaPreLast) {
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
            Optional<Shift> nextShiftOptional = taskVo.getDutyShift().getCurrShiftHis(matchVo.getAttFileBoId(), nextNextDate);
            if (nextShiftOptional.isPresent() && !nextShiftOptional.get().getOffNonPlan()) {
                Shift nextShift = nextShiftOptional.get();
                long ruleBoId = nextShift.getTakeCardRule().getId();
                List<DynamicObject> ruleList = taskVo.getRuleMap().get(ruleBoId);
                DynamicObject nextTakeCardRuleDy = SignCardCommonService.getDyDate(ruleList, nextNextDate, true);
                if (null != nextTakeCardRuleDy) {
                    TakeCardRule nextRule = setTakeCardRuleProperties(nextTakeCardRuleDy, matchVo);
                    List<MustSignInfoVo> shiftMustSignList = CardMatchHelper.getShiftMustSignList(nextShift.getShiftDetailList(),
                            nextRule.getTimeSeqList(), WTCDateUtils.toLocalDate(nextNextDate));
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
            boolean isVaPreLast = checkVaCoverMustPoint(nextInfo, taskVo, matchVo);
            if (isVaPreLast) {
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
}
