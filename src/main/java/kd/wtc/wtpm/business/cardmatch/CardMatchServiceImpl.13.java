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
package kd.wtc.wtpm.business.cardmatch;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchEventArgs;
import kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchExtPlugin;
import kd.sdk.wtc.wtpm.business.cardmatch.BeforeCardMatchIntersectionEventArgs;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchIntersectionExtPlugin;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.evaluation.ShiftDetail;
import kd.wtc.wtbs.common.model.sign.MultiCardEntry;
import kd.wtc.wtbs.common.model.sign.MultiCardEntryDTO;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.SignCardDTO;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.ShiftVo;
import kd.wtc.wtpm.common.vo.cardmatch.TimeZoneVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

/**
 * Besides the matching helpers, this class looks up time zones and calls extension plugins with
 * logging; much of its work relies on inherited MatchService methods.
 */
public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {

	private static final Log LOG = LogFactory.getLog(CardMatchServiceImpl.class);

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
		LocalDateTime date = null;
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
		return date;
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
		List<DynamicObject> entry = taskVo.getTimeZoneMap().get(matchVo.getAttFileBoId());
		if (CollectionUtils.isEmpty(entry)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("取卡匹配任务,员工[{}]在考勤日期[{}]不存在考勤档案的时区信息", matchVo.getEmployeeId(), date);
			}
			return null;
		}

		for (DynamicObject timeZone : entry) {
			LocalDate start = timeZone.getDate("startdate").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			LocalDate end = timeZone.getDate("enddate").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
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
