/*
 * Adapts a MultiCard to MultiCardExtStd. Scalar getters forward to the wrapped card, and
 * getEntryList wraps each MultiCardEntry in a MultiCardEntryExtStdImpl.
 * CardMatchTaskVoExtImpl.getMultiCardSet creates these wrappers, so entries reached from a task
 * pass through both adapter layers.
 */
package kd.wtc.wtpm.business.ext.model.cardmatch;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.sdk.wtc.wtpm.model.cardmatch.MultiCardEntryExtStd;
import kd.sdk.wtc.wtpm.model.cardmatch.MultiCardExtStd;
import kd.wtc.wtbs.common.model.sign.MultiCard;
import kd.wtc.wtbs.common.model.sign.MultiCardEntry;

/**
 * 适配器类实现
 */
public class MultiCardExtStdImpl implements MultiCardExtStd {
    private final MultiCard multiCard;
    public MultiCardExtStdImpl(MultiCard multiCard) {
        this.multiCard = multiCard;
    }

    public String getAttCard() {
        return multiCard.getAttCard();
    }
    public List<MultiCardEntryExtStd> getEntryList() {
        // A new list with new wrappers is built on every call, in the card's entry order. A null
        // entry list would throw at size().
        List<MultiCardEntry> list = multiCard.getEntryList();
        //创建相同长度的list
        List<MultiCardEntryExtStd> extList = new ArrayList<>(list.size());
        for (MultiCardEntry entry : list) {
            MultiCardEntryExtStd entryExt = new MultiCardEntryExtStdImpl(entry);
            extList.add(entryExt);
        }
        return extList;
    }
    public Long getEmployeeId() {
        return multiCard.getEmployeeId();
    }
    public Long getAttFileId() {
        return multiCard.getAttFileId();
    }
    public Long getOrgId() {
        return multiCard.getOrgId();
    }
    public LocalDate getShiftDate() {
        return multiCard.getShiftDate();
    }
    public Long getShiftId() {
        return multiCard.getShiftId();
    }
    public Long getAttFileBoId() {
        return multiCard.getAttFileBoId();
    }
    public String getWeek() {
        return multiCard.getWeek();
    }
    public Long getDateTypeId() {
        return multiCard.getDateTypeId();
    }
    public boolean isOffShift() {
        return multiCard.isOffShift();
    }
    public boolean isNotPlan() {
        return multiCard.isNotPlan();
    }
    /**
     * This time zone belongs to the card as a whole; each entry also has its own getTimeZoneId on
     * MultiCardEntryExtStdImpl.
     */
    public Long getAttFileTimeZoneId() {
        return multiCard.getAttFileTimeZoneId();
    }
}
