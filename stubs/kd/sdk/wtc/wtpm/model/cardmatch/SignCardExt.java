/* Stand-in for the platform SDK's view of a punch, as extension code sees it. */
package kd.sdk.wtc.wtpm.model.cardmatch;

import java.time.LocalDateTime;
import java.util.Date;

public interface SignCardExt {

    Date getSignDateTime();

    LocalDateTime getSignPointUtc();

    Date getSignDateTimeUtc();

    Long getTimeZoneId();

    int getTimeDiff();
}
