/*
 * Wraps a single SignCard for extension code, forwarding every value at call time. It gives both
 * the local and UTC sign times, each as LocalDateTime and as Date, together with the time zone id
 * and time difference. CardMatchTaskVoExtImpl.getSignCardMap builds one wrapper per card.
 */
package kd.wtc.wtpm.business.ext.model.cardmatch;

import java.time.LocalDateTime;
import java.util.Date;

import kd.sdk.wtc.wtpm.model.cardmatch.SignCardExt;
import kd.wtc.wtbs.common.model.sign.SignCard;

public class SignCardExtImpl implements SignCardExt {
    /**
     * Shared with the task, not copied, so the getters reflect the card's current state.
     */
    private final SignCard signCard;
    public SignCardExtImpl(SignCard signCard) {
        this.signCard = signCard;
    }
    public Long getId() {
        return signCard.getId();
    }
    public LocalDateTime getSignPoint() {
        return signCard.getSignPoint();
    }

    @Override
    public Date getSignDateTime() {
        return signCard.getSignDateTime();
    }

    @Override
    public LocalDateTime getSignPointUtc() {
        return signCard.getSignPointUtc();
    }

    @Override
    public Date getSignDateTimeUtc() {
        return signCard.getSignDateTimeUtc();
    }

    @Override
    public Long getTimeZoneId() {
        return signCard.getTimeZoneId();
    }

    @Override
    public int getTimeDiff() {
        // A primitive int, unlike the boxed Long ids around it.
        return signCard.getTimeDiff();
    }
    public Long getEmployeeId() {
        return signCard.getEmployeeId();
    }
    public Long getAttFileBoId() {
        return signCard.getAttFileBoId();
    }
    public Long getAttFileId() {
        return signCard.getAttFileId();
    }
    public String getAttCard() {
        return signCard.getAttCard();
    }
    public Long getSource() {
        return signCard.getSource();
    }
    public String getAccessTag() {
        return signCard.getAccessTag();
    }
    public String getPresetBiz1() {
        return signCard.getPresetBiz1();
    }
    public String getPresetBiz2() {
        return signCard.getPresetBiz2();
    }
}
