/* Stand-in for the platform SDK's view of one employee's match day, as extension code sees it. */
package kd.sdk.wtc.wtpm.model.cardmatch;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

public interface CardMatchVoExt {

    Long getEmployeeId();

    Long getAttFileBoId();

    String getAttMode();

    LocalDate getLocalDate();

    Long getAttFileId();

    int getTimeDiff();

    int getNextTimeDiff();

    Long getTimeZoneId();

    Date getMatchDate();

    boolean nextOffShift();

    LocalDateTime getNextShiftMustSignFirst();
}
