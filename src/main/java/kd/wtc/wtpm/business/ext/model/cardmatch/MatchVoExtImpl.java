/*
 * Exposes one MatchVo to extension code through CardMatchVoExt, forwarding its ids, attendance
 * mode, dates, time differences and time zone. It adds two values given by the caller at
 * construction: the nextOffShift flag and the nextShiftMustSignFirst time.
 */
package kd.wtc.wtpm.business.ext.model.cardmatch;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import kd.sdk.wtc.wtpm.model.cardmatch.CardMatchVoExt;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;

public class MatchVoExtImpl implements CardMatchVoExt {
	private final MatchVo matchVo;
	/**
	 * Kept on the adapter rather than read from matchVo, so both stay fixed at the constructor's
	 * arguments.
	 */
	private final boolean nextOffShift;
	/**
	 * Stored without a check, so it is null whenever the caller passes null.
	 */
	private final LocalDateTime nextShiftMustSignFirst;

	public MatchVoExtImpl(MatchVo matchVo,boolean nextOffShift,LocalDateTime nextShiftMustSignFirst) {
		this.matchVo = matchVo;
		this.nextOffShift = nextOffShift;
		this.nextShiftMustSignFirst = nextShiftMustSignFirst;
	}

	@Override
	public Long getEmployeeId() {
		return matchVo.getEmployeeId();
	}

	@Override
	public Long getAttFileBoId() {
		return matchVo.getAttFileBoId();
	}

	@Override
	public String getAttMode() {
		return matchVo.getAttMode();
	}

	@Override
	public LocalDate getLocalDate() {
		return matchVo.getLocalDate();
	}

	@Override
	public Long getAttFileId() {
		return matchVo.getAttFileId();
	}

	@Override
	public int getTimeDiff() {
		return matchVo.getTimeDiff();
	}

	@Override
	public int getNextTimeDiff() {
		return matchVo.getNextTimeDiff();
	}

	@Override
	public Long getTimeZoneId() {
		return matchVo.getTimeZoneId();
	}

	@Override
	public Date getMatchDate() {
		return matchVo.getMatchDate();
	}

	@Override
	public boolean nextOffShift() {
		return nextOffShift;
	}

	@Override
	public LocalDateTime getNextShiftMustSignFirst() {
		return nextShiftMustSignFirst;
	}
}
