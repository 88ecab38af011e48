/*
 * Chooses clock cards for a rest-shift day under the intersection take-card rule, where the card
 * window of a day overlaps the window of the day before or after it. getOffSignCardByIntersection
 * is the entry point: on the first pass it works against the previous day, and on the last pass
 * against the next day. Each side builds a TakeCardRangeVo from the overlap of the two days'
 * windows, keeps the cards inside it, and splits them at the widest gap between adjacent cards. A
 * card that belongs to the neighbouring day is written into the offSignMap or onSignMap held on
 * MatchTaskVo. The pointTagMap, workStartMap and vaBillMap on MatchTaskVo are only read.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.enums.signcard.TaskCardModeEnum;
import kd.wtc.wtbs.common.model.bill.va.VaBillEntryEntityValidVo;
import kd.wtc.wtbs.common.model.bill.va.VaBillWithTimeVo;
import kd.wtc.wtbs.common.model.bill.va.VaEntryValidTimeVo;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.wtbd.common.enums.TakeCardRuleRefDayEnum;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.OffRangeVo;
import kd.wtc.wtpm.common.vo.cardmatch.ShiftVo;
import kd.wtc.wtpm.common.vo.cardmatch.TakeCardRangeVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

/**
 * Every method here is static; all state is carried by the MatchVo and MatchTaskVo arguments.
 */
public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {

	/**
	 * 相交取卡规则下的休息班取卡：第一次(n=0)取与前一天相交区间内的卡，最后一次(n=1)取与后一天相交区间内的卡
	 *
	 * @param wholeSignCards 时间段内全部打卡数据
	 * @param n  第n次处理
	 */
	private static SignCard getOffSignCardByIntersection(List<SignCard> wholeSignCards, MatchVo matchVo,
														 MatchTaskVo taskVo, int n, LocalDateTime minUtc, ShiftVo shiftVo) {
		// 当前取卡规则必须为相交规则
		if (!matchVo.getTakeCardRule().isIntersectionRule()) {
			return null;
		}
		// Any n other than 0 or 1 matches neither branch below, so the method returns null.
		boolean isFirstSignCard = n == 0;
		boolean isLastSignCard = n == 1;

		List<SignCard> signList = wholeSignCards;
		if (null != minUtc) {
			// The comparison is strict, so a card exactly at minUtc is dropped along with every
			// earlier card.
			signList = signList.stream().filter(signCard -> signCard.getSignPointUtc().isAfter(minUtc)).collect(Collectors.toList());
		}

		// Only one branch can apply per pass because n is either 0 or 1. The first branch tests
		// the current rule's card sharing, and the second tests the next day's rule.
		if (!matchVo.getTakeCardRule().isCardShare() && (null != matchVo.getPreTakeCardRule() && matchVo.getPreTakeCardRule().isIntersectionRule()) && isFirstSignCard) {
			return getOnSignCardByIntersectionOffShift(matchVo,taskVo,signList,shiftVo);
		} else if (null != matchVo.getNextTakeCardRule() && !matchVo.getNextTakeCardRule().isCardShare() && matchVo.getNextTakeCardRule().isIntersectionRule() && isLastSignCard) {
			return getOffSignCardByIntersectionOffShift(matchVo, taskVo, signList);
		}
		return null;
	}

	/**
	 * Picks the current day's off card from the window it shares with the next day, and may hand
	 * the later card of the split to the next day.
	 */
	private static SignCard getOffSignCardByIntersectionOffShift(MatchVo matchVo, MatchTaskVo taskVo, List<SignCard> signCards) {
		TakeCardRangeVo takeCardRangeVo = getOffNextOnRange(matchVo, taskVo);
		if(null == takeCardRangeVo){
			return null;
		}
		// pointTagMap is keyed by employee and then by date, and each date holds "start" and "end"
		// tags.
		Map<LocalDate, Map<String,PointTagLog>> localDateStartEndMap = taskVo.getPointTagMap().get(matchVo.getEmployeeId());
		if(null != localDateStartEndMap){
			Map<String,PointTagLog> startEndTagMap = localDateStartEndMap.get(matchVo.getLocalDate().plusDays(1));
			if(null != startEndTagMap){
				PointTagLog startSignLog = startEndTagMap.get("start");
				// If the next day's recorded start point already falls before the end of the next
				// range (when one exists) or before this range's end, this method yields no card.
				if(null != startSignLog && ((null != takeCardRangeVo.getNextRangeEnd() && startSignLog.getMultiPointUtc().isBefore(takeCardRangeVo.getNextRangeEnd())) || startSignLog.getMultiPointUtc().isBefore(takeCardRangeVo.getRangeEnd()))){
					return null;
				}
			}
		}
		// Both bounds of the range are inclusive, and cards without a UTC point are skipped.
		List<SignCard> curSignCards = signCards.stream().filter(signCard -> null != signCard.getSignPointUtc() &&
				signCard.getSignPointUtc().compareTo(takeCardRangeVo.getRangeStart()) >= 0 &&
				signCard.getSignPointUtc().compareTo(takeCardRangeVo.getRangeEnd()) <= 0).collect(Collectors.toList());
		// At least two cards are needed, because the split gives one card to each day.
		if (HRCollUtil.isEmpty(curSignCards) || curSignCards.size() < 2) {
			return null;
		}
		// A next-range check runs only when both next-range bounds are set. When it finds cards in
		// that range, processIntersectionExt must approve them or the match is abandoned.
		if(null != takeCardRangeVo.getNextRangeStart() && null != takeCardRangeVo.getNextRangeEnd()){
			List<SignCard> nextSignCards = null != matchVo.getAllSignCards() ? matchVo.getAllSignCards().stream()
					.filter(signCard -> null != signCard.getSignPointUtc() &&
							signCard.getSignPointUtc().compareTo(takeCardRangeVo.getNextRangeStart()) >= 0 &&
							signCard.getSignPointUtc().compareTo(takeCardRangeVo.getNextRangeEnd()) <= 0).collect(Collectors.toList()) : Collections.emptyList();
			if(HRCollUtil.isNotEmpty(nextSignCards)){
				boolean flag = processIntersectionExt(taskVo, nextSignCards, matchVo);
				if(!flag){
					return null;
				}
			}
		}
		return getNextIntersectionSignCardOffShift(curSignCards, matchVo, taskVo);
	}

	/**
	 * Mirrors the next-day path. It builds the window shared with the previous day and returns the
	 * current day's on card.
	 */
	private static SignCard getOnSignCardByIntersectionOffShift(MatchVo matchVo, MatchTaskVo taskVo, List<SignCard> signCards, ShiftVo shiftVo) {
		TakeCardRangeVo takeCardRangeVo = getOffPreOutRange(matchVo,taskVo);
		if(null == takeCardRangeVo){
			return null;
		}
		Map<LocalDate, Map<String,PointTagLog>> localDateStartEndMap = taskVo.getPointTagMap().get(matchVo.getEmployeeId());
		if(null != localDateStartEndMap){
			// Reads the previous day's tags, so the lookup key is the match date minus one day.
			Map<String,PointTagLog> startEndTagMap = localDateStartEndMap.get(matchVo.getLocalDate().minusDays(1));
			if(null != startEndTagMap){
				PointTagLog endSignLog = startEndTagMap.get("end");
				// A previous-day end point later than the pre-range start or the range start means
				// the overlap has already been used, so no card is taken.
				if(null != endSignLog && ((null != takeCardRangeVo.getPreRangeStart() && endSignLog.getMultiPointUtc().isAfter(takeCardRangeVo.getPreRangeStart())) || endSignLog.getMultiPointUtc().isAfter(takeCardRangeVo.getRangeStart()))){
					return null;
				}
			}
		}
		List<SignCard> curSignCards = signCards.stream().filter(signCard -> null != signCard.getSignPointUtc() &&
				signCard.getSignPointUtc().compareTo(takeCardRangeVo.getRangeStart()) >= 0 &&
				signCard.getSignPointUtc().compareTo(takeCardRangeVo.getRangeEnd()) <= 0).collect(Collectors.toList());

		// Cards earlier than the previous shift's last actual card are dropped, so a card already
		// given to the previous day is not reused.
		if(null != shiftVo.getPreActualSignLast()){
			curSignCards = curSignCards.stream().filter(s -> !s.getSignPointUtc().isBefore(shiftVo.getPreActualSignLast())).collect(Collectors.toList());
		}

		if (HRCollUtil.isEmpty(curSignCards) || curSignCards.size() < 2) {
			return null;
		}
		return getOnIntersectionSignCard(curSignCards,matchVo, taskVo, takeCardRangeVo, shiftVo);
	}

	/**
	 * Splits the overlap cards into the previous day's off card and today's on card, and returns
	 * today's on card.
	 */
	private static SignCard getOnIntersectionSignCard(List<SignCard> curSignCards, MatchVo matchVo,
													  MatchTaskVo taskVo, TakeCardRangeVo takeCardRangeVo, ShiftVo shiftVo) {
		// With exactly two cards, the first becomes yesterday's off card and the second today's on
		// card. The pair is refused if their access tags say the reverse.
		if (curSignCards.size() == 2) {
			SignCard signCard1 = curSignCards.get(0);
			SignCard signCard2 = curSignCards.get(1);
			if (HRStringUtils.equalsIgnoreCase("off", signCard2.getAccessTag()) ||HRStringUtils.equalsIgnoreCase("on", signCard1.getAccessTag())) {
				return null;
			}
			Map<LocalDate, SignCard> offSignCard = new HashMap<>(2);
			offSignCard.put(matchVo.getLocalDate().minusDays(1), signCard1);
			// put replaces any date map already stored for this employee, so only this single
			// entry survives. The three-or-more path below writes nothing here.
			taskVo.getOffSignMap().put(matchVo.getEmployeeId(), offSignCard);
			return signCard2;
		} else if (curSignCards.size() < 3){
			return null;
		}

		// 取相邻两张卡间隔最大的一组，前一张为前一天下班卡，后一张为当天上班卡
		SignCard sign1 = null;
		SignCard sign2 = null;
		long diffSecond = 0;
		// Scans adjacent pairs, skipping any pair whose first card is tagged "on" or whose second
		// card is tagged "off". Because the test is temp < diffSecond, an equal gap replaces the
		// earlier pick, so the later pair wins ties. Example: if the computed gaps are 600 and
		// 38,700 seconds, the second pair is kept and its later card is returned.
		for (int i = 0; i < curSignCards.size() - 1; i++) {
			SignCard signCard1 = curSignCards.get(i);
			if (i >= curSignCards.size() - 1 || HRStringUtils.equalsIgnoreCase("on", signCard1.getAccessTag())) {
				continue;
			}
			SignCard signCard2 = curSignCards.get(i + 1);
			long temp = WTCDateUtils.calcDuringSecond(signCard1.getSignPointUtc(), signCard2.getSignPointUtc());
			if (temp < diffSecond || HRStringUtils.equalsIgnoreCase("off", signCard2.getAccessTag())) {
				continue;
			}
			sign1 = signCard1;
			sign2 = signCard2;
			diffSecond = temp;
		}
		if (null == sign1) {
			return null;
		}
		return sign2;
	}

	/**
	 * The next-day counterpart of getOnIntersectionSignCard. It returns the earlier card of the
	 * widest pair as today's off card.
	 */
	private static SignCard getNextIntersectionSignCardOffShift(List<SignCard> curSignCards, MatchVo matchVo,
														 MatchTaskVo taskVo){
		if (curSignCards.size() == 2) {
			SignCard signCard1 = curSignCards.get(0);
			SignCard signCard2 = curSignCards.get(1);
			if (HRStringUtils.equalsIgnoreCase("off", signCard2.getAccessTag()) ||HRStringUtils.equalsIgnoreCase("on", signCard1.getAccessTag())) {
				return null;
			}
			// With two cards, the second is stored as the next day's on card under the date plus
			// one day, replacing any map already held for this employee.
			Map<LocalDate, SignCard> onSignCard = new HashMap<>(2);
			onSignCard.put(matchVo.getLocalDate().plusDays(1), signCard2);
			taskVo.getOnSignMap().put(matchVo.getEmployeeId(), onSignCard);
			return curSignCards.get(0);
		} else if (curSignCards.size() < 3){
			return null;
		}

		// 取相邻两张卡间隔最大的一组，前一张为当天下班卡，后一张为后一天上班卡
		SignCard sign1 = null;
		SignCard sign2 = null;
		long diffSecond = 0;
		for (int i = 0; i < curSignCards.size() - 1; i++) {
			SignCard signCard1 = curSignCards.get(i);
			if (i >= curSignCards.size() - 1 || HRStringUtils.equalsIgnoreCase("on", signCard1.getAccessTag())) {
				continue;
			}
			SignCard signCard2 = curSignCards.get(i + 1);
			long temp = WTCDateUtils.calcDuringSecond(signCard1.getSignPointUtc(), signCard2.getSignPointUtc());
			if (temp < diffSecond || HRStringUtils.equalsIgnoreCase("off", signCard2.getAccessTag())) {
				continue;
			}
			sign1 = signCard1;
			sign2 = signCard2;
			diffSecond = temp;
		}
		// sign1 and sign2 are always set together, so this check behaves the same as testing
		// sign1.
		if (null == sign2) {
			return null;
		}
		return sign1;
	}

	/**
	 * Builds the window where today's first must-sign point overlaps the previous day's window,
	 * used for working shifts.
	 */
	private static TakeCardRangeVo getPreOutRange(MatchVo matchVo, MatchTaskVo taskVo) {
		if (null == matchVo.getPreShift()) {
			return null;
		}
		// The first entry of the must-sign list is treated as the first must-sign point of the
		// day.
		List<MustSignInfoVo> mustList = CardMatchHelper.getShiftMustSignList(matchVo.getShift().getShiftDetailList(), matchVo.getTakeCardRule().getTimeSeqList(),
				matchVo.getLocalDate());
		if (HRCollUtil.isEmpty(mustList)) {
			return null;
		}
		MustSignInfoVo curInfo = mustList.get(0);
		// This mutates the entry returned by the helper, setting its UTC point to the local point
		// minus timeDiff hours.
		curInfo.setAbsoluteSignUtc(curInfo.getAbsoluteSign().minusHours(matchVo.getTimeDiff()));
		curInfo.setTimeDiff(matchVo.getTimeDiff());
		// If an attendance bill covers this must-sign point, no shared window is built.
		boolean isVaPreLast = checkVaCoverMustPoint(curInfo, taskVo, matchVo);
		if (isVaPreLast) {
			return null;
		}
		LocalDateTime curStart = curInfo.getStartBeforeScope();
		LocalDateTime curEnd = curInfo.getStartAfterScope();
		// When the previous shift is an unplanned off shift, its window comes from genOffRangeVo
		// for the previous day and is clamped so it ends no later than today's must-sign UTC
		// point.
		if (matchVo.getPreShift().isOff() && matchVo.getPreShift().getOffNonPlan()) {
			OffRangeVo offRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.PREVIOUS_DAY.refDay, matchVo, taskVo);
			if (offRangeVo.getRangeEnd().isAfter(curInfo.getAbsoluteSignUtc())) {
				offRangeVo.setRangeEnd(curInfo.getAbsoluteSignUtc());
			}
			Map<LocalDate, LocalDateTime> map = taskVo.getWorkStartMap().get(matchVo.getEmployeeId());
			// When the previous day has a recorded work start, the window must begin at least one
			// second after it.
			if (null != map && null != map.get(matchVo.getLocalDate().minusDays(1))
					&& offRangeVo.getRangeStart().isBefore(map.get(matchVo.getLocalDate().minusDays(1)))) {
				offRangeVo.setRangeStart(map.get(matchVo.getLocalDate().minusDays(1)).plusSeconds(1));
			}
			// The overlap is the later of the two starts and the earlier of the two ends. An empty
			// or zero-length overlap returns null.
			LocalDateTime start = curStart.isAfter(offRangeVo.getRangeStart()) ? curStart : offRangeVo.getRangeStart();
			LocalDateTime end = curEnd.isBefore(offRangeVo.getRangeEnd()) ? curEnd : offRangeVo.getRangeEnd();

			if (end.isAfter(start)) {
				TakeCardRangeVo rangeVo = new TakeCardRangeVo();
				// The part of the previous window before the overlap becomes the pre range, and
				// the part of the current window after it becomes the out range. Each piece is
				// offset by one second so it does not touch the overlap.
				if (offRangeVo.getRangeStart().isBefore(start)) {
					rangeVo.setPreRangeStart(offRangeVo.getRangeStart());
					rangeVo.setPreRangeEnd(start.minusSeconds(1));
				}
				if (end.isBefore(curEnd)) {
					rangeVo.setRangeOutStart(end.plusSeconds(1));
					rangeVo.setRangeOutEnd(curEnd);
				}
				rangeVo.setRangeStart(start);
				rangeVo.setRangeEnd(end);
				return rangeVo;
			}
			return null;
		}
		return genNotOffPreOutRange(matchVo, taskVo, curInfo);
	}

	/**
	 * Intersects the previous shift's last off window with today's first on window. Example: if
	 * the previous off window is 21:00–04:00 with its point at 22:00, and the current on window is
	 * 03:00–07:00 with its point at 06:00, the overlap is 03:00–04:00. The pre range is then
	 * 21:00–03:59:59 and the out range is 04:00:01–07:00.
	 */
	private static TakeCardRangeVo genNotOffPreOutRange(MatchVo matchVo, MatchTaskVo taskVo, MustSignInfoVo curInfo) {
		LocalDateTime curStart = curInfo.getStartBeforeScope();
		LocalDateTime curEnd = curInfo.getStartAfterScope();
		List<MustSignInfoVo> preMustList = CardMatchHelper.getShiftMustSignList(matchVo.getPreShift().getShiftDetailList(), matchVo.getPreTakeCardRule().getTimeSeqList(),
				matchVo.getLocalDate().minusDays(1));
		if (HRCollUtil.isEmpty(preMustList)) {
			return null;
		}
		MustSignInfoVo preInfo = preMustList.get(preMustList.size() - 1);
		// Only a previous off point that takes the latest card can share a window. Any other card
		// mode returns null.
		if (!TaskCardModeEnum.LATEST.getCode().equals(preInfo.geteTakeCardRule())) {
			return null;
		}
		// 以当前点的时区计算，减去时间差后的首次可取卡时间和结束时间
		preInfo.setAbsoluteSignUtc(preInfo.getAbsoluteSign().minusHours(matchVo.getPreTimeDiff()));
		preInfo.setTimeDiff(matchVo.getPreTimeDiff());
		LocalDateTime preStart = preInfo.getEndBeforeScope();
		LocalDateTime preEnd = preInfo.getEndAfterScope();
		// 左边界要考虑上下班之间间隙，不能超过两个班之间间隙
		if (preEnd.isAfter(curInfo.getAbsoluteSignUtc())) {
			// The previous window may not extend past today's must-sign point, and the current
			// window may not start before the previous must-sign point.
			preEnd = curInfo.getAbsoluteSignUtc();
		}
		if (curStart.isBefore(preInfo.getAbsoluteSignUtc())) {
			curStart = preInfo.getAbsoluteSignUtc();
		}
		if (preMustList.size() > 1) {
			// When the previous shift has an earlier must-sign point, the previous window starts
			// no sooner than one second after that point.
			MustSignInfoVo preInfoPre = preMustList.get(preMustList.size() - 2);
			preInfoPre.setAbsoluteSignUtc(preInfoPre.getAbsoluteSign().minusHours(matchVo.getPreTimeDiff()));
			preInfoPre.setTimeDiff(matchVo.getPreTimeDiff());
			if (preStart.isBefore(preInfoPre.getAbsoluteSignUtc())) {
				preStart = preInfoPre.getAbsoluteSignUtc().plusSeconds(1);
			}
		}
		LocalDateTime start = curStart.isAfter(preStart) ? curStart : preStart;
		LocalDateTime end = curEnd.isBefore(preEnd) ? curEnd : preEnd;
		if (end.isAfter(start)) {
			TakeCardRangeVo rangeVo = new TakeCardRangeVo();
			if (preStart.isBefore(start)) {
				rangeVo.setPreRangeStart(preStart);
				rangeVo.setPreRangeEnd(start.minusSeconds(1));
			}
			if (end.isBefore(curEnd)) {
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
	 *  校验假勤业务数据是否覆盖最早卡/最晚卡
	 */
	private static boolean checkVaCoverMustPoint(MustSignInfoVo mustInfo, MatchTaskVo taskVo, MatchVo matchVo) {
		// Bills are looked up by attendance file id, and the method returns true as soon as any
		// entry covers the point.
		List<VaBillWithTimeVo> vaBills = taskVo.getVaBillMap().get(matchVo.getAttFileBoId());
		if (HRCollUtil.isEmpty(vaBills)) {
			return false;
		}
		for (VaBillWithTimeVo vo : vaBills) {
			List<VaBillEntryEntityValidVo> entryList = vo.getEntryEntities();
			if (HRCollUtil.isEmpty(entryList)) {
				continue;
			}
			boolean isVaCoverMustPoint = checkVaEntryCoverMustPoint(entryList, mustInfo);
			if (isVaCoverMustPoint) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 校验单个假勤业务数据是否覆盖最早卡/最晚卡
	 */
	private static boolean checkVaEntryCoverMustPoint(List<VaBillEntryEntityValidVo> entryList, MustSignInfoVo mustInfo) {
		// Compares the local absolute sign time, not the UTC value.
		Date mustPoint = WTCDateUtils.toDate(mustInfo.getAbsoluteSign());
		for(VaBillEntryEntityValidVo subVo : entryList){
			List<VaEntryValidTimeVo> subList = subVo.getVaEntryValidTimeVoList();
			if (HRCollUtil.isEmpty(subList)) {
				continue;
			}
			for(VaEntryValidTimeVo validTimeVo : subList){
				// Validity spans without both bounds are ignored.
				if(null == validTimeVo.getStartDateTime() || null == validTimeVo.getEndDateTime()){
					continue;
				}
				Date vaStart = WTCDateUtils.cutDateSecondAndMillisecond(validTimeVo.getStartDateTime());
				Date vaEnd = WTCDateUtils.cutDateSecondAndMillisecond(validTimeVo.getEndDateTime());
				// Coverage is inclusive at both ends after cutDateSecondAndMillisecond trims the
				// bounds.
				if(!vaStart.after(mustPoint) && !vaEnd.before(mustPoint)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds the overlap between today's rest-day window and the previous day's window, using the
	 * same construction as getPreOutRange.
	 */
	private static TakeCardRangeVo getOffPreOutRange(MatchVo matchVo, MatchTaskVo taskVo) {
		if (null == matchVo.getPreShift()) {
			return null;
		}
		// Today's rest-day window comes from genOffRangeVo with the current-day reference.
		OffRangeVo offRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.CURRENT_DAY.refDay, matchVo,taskVo);
		LocalDateTime curStart = offRangeVo.getRangeStart();
		LocalDateTime curEnd = offRangeVo.getRangeEnd();
		// When the previous shift is an unplanned off shift, the two off windows are intersected
		// directly, and the previous window's start is moved past the previous day's work start if
		// that start is recorded.
		if (matchVo.getPreShift().isOff() && matchVo.getPreShift().getOffNonPlan()) {
			OffRangeVo preOffRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.PREVIOUS_DAY.refDay, matchVo,taskVo);
			Map<LocalDate, LocalDateTime> map = taskVo.getWorkStartMap().get(matchVo.getEmployeeId());
			if (null != map && null != map.get(matchVo.getLocalDate().minusDays(1))
					&& preOffRangeVo.getRangeStart().isBefore(map.get(matchVo.getLocalDate().minusDays(1)))) {
				preOffRangeVo.setRangeStart(map.get(matchVo.getLocalDate().minusDays(1)).plusSeconds(1));
			}
			LocalDateTime start = curStart.isAfter(preOffRangeVo.getRangeStart()) ? curStart : preOffRangeVo.getRangeStart();
			LocalDateTime end = curEnd.isBefore(preOffRangeVo.getRangeEnd()) ? curEnd : preOffRangeVo.getRangeEnd();
			// An overlap of zero length or less means the days share no window, so null is
			// returned.
			if (end.isAfter(start)) {
				TakeCardRangeVo rangeVo = new TakeCardRangeVo();
				if (preOffRangeVo.getRangeStart().isBefore(start)) {
					rangeVo.setPreRangeStart(preOffRangeVo.getRangeStart());
					rangeVo.setPreRangeEnd(start.minusSeconds(1));
				}
				if (end.isBefore(curEnd)) {
					rangeVo.setRangeOutStart(end.plusSeconds(1));
					rangeVo.setRangeOutEnd(curEnd);
				}
				rangeVo.setRangeStart(start);
				rangeVo.setRangeEnd(end);
				return rangeVo;
			}
			return null;
		}
		// In every other case the range is delegated to genNotOffPreOutRangeOffShift together with
		// today's off window.
		return genNotOffPreOutRangeOffShift(matchVo, taskVo, offRangeVo);
	}

}
