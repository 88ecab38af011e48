/*
 * Read-only view of one MultiCardEntry for extension code. Every getter forwards to the wrapped
 * entry at call time, and only getApplyReasonId changes a value on the way out.
 */
package kd.wtc.wtpm.business.ext.model.cardmatch;

import java.time.LocalDate;
import java.time.LocalDateTime;

import kd.sdk.wtc.wtpm.model.cardmatch.MultiCardEntryExtStd;
import kd.wtc.wtbs.common.model.sign.MultiCardEntry;

public class MultiCardEntryExtStdImpl implements MultiCardEntryExtStd {
    /**
     * Not final, but never reassigned in this class, so an adapter always reads the same entry.
     */
    private MultiCardEntry multiCardEntry;

    public MultiCardEntryExtStdImpl(MultiCardEntry multiCardEntry) {
        this.multiCardEntry = multiCardEntry;
    }
    @Override
    public Long getSourceId() {
        return multiCardEntry.getSourceId();
    }

    @Override
    public Long getDeviceId() {
        return multiCardEntry.getDeviceId();
    }

    @Override
    public String getAccessTag() {
        return multiCardEntry.getAccessTag();
    }

    @Override
    public String getPointTag() {
        return multiCardEntry.getPointTag();
    }

    @Override
    public long getPointDescId() {
        return multiCardEntry.getPointDescId();
    }

    @Override
    public Long getTimeZoneId() {
        return multiCardEntry.getTimeZoneId();
    }

    @Override
    public LocalDateTime getEffectivePoint() {
        return multiCardEntry.getEffectivePoint();
    }

    @Override
    public LocalDateTime getMustPointUtc() {
        return multiCardEntry.getMustPointUtc();
    }

    @Override
    public LocalDateTime getMultiPointUtc() {
        return multiCardEntry.getMultiPointUtc();
    }

    @Override
    public LocalDateTime getMustPoint() {
        return multiCardEntry.getMustPoint();
    }

    @Override
    public Long getEmployeeId() {
        return multiCardEntry.getEmployeeId();
    }

    @Override
    public LocalDate getMatchDate() {
        // Gives a LocalDate, unlike the Date returned by MatchVoExtImpl.getMatchDate.
        return multiCardEntry.getMatchDate();
    }

    @Override
    public long getSignCardId() {
        return multiCardEntry.getSignCardId();
    }



    @Override
    public long getApplyReasonId() {
        //若未取到，返回0
        return multiCardEntry.getApplyReasonId() == null ? 0 : multiCardEntry.getApplyReasonId();
    }


    @Override
    public String getPresetBiz1() {
        return multiCardEntry.getPresetBiz1();
    }

    @Override
    public String getPresetBiz2() {
        return multiCardEntry.getPresetBiz2();
    }
}
