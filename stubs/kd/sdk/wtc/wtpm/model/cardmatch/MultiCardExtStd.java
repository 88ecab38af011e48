/* Stand-in for the platform SDK's read-only view of a computed multi-card, as extension code sees it. */
package kd.sdk.wtc.wtpm.model.cardmatch;

import java.time.LocalDate;
import java.util.List;

public interface MultiCardExtStd {

    String getAttCard();

    List<MultiCardEntryExtStd> getEntryList();

    Long getEmployeeId();

    Long getAttFileId();

    Long getOrgId();

    LocalDate getShiftDate();

    Long getShiftId();

    Long getAttFileBoId();

    String getWeek();

    Long getDateTypeId();

    boolean isOffShift();

    boolean isNotPlan();

    Long getAttFileTimeZoneId();
}
