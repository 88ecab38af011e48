/* Stand-in for the platform SDK's read-only view of a computed multi-card entry, as extension code sees it. */
package kd.sdk.wtc.wtpm.model.cardmatch;

import java.time.LocalDate;
import java.time.LocalDateTime;

public interface MultiCardEntryExtStd {

    Long getSourceId();

    Long getDeviceId();

    String getAccessTag();

    String getPointTag();

    long getPointDescId();

    Long getTimeZoneId();

    LocalDateTime getEffectivePoint();

    LocalDateTime getMustPointUtc();

    LocalDateTime getMultiPointUtc();

    LocalDateTime getMustPoint();

    Long getEmployeeId();

    LocalDate getMatchDate();

    long getSignCardId();

    long getApplyReasonId();

    String getPresetBiz1();

    String getPresetBiz2();
}
