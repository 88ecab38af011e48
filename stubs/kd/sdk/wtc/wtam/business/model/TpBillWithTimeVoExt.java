/* Stand-in for the platform SDK's view of a trip bill laid onto shifts, as extension code sees it. */
package kd.sdk.wtc.wtam.business.model;

import java.util.List;

public interface TpBillWithTimeVoExt {

    long getId();

    String getBillNo();

    long getEmployeeId();

    long getAttFileBoId();

    long getAttFileVid();

    long getParentId();

    List<TpBillEntryEntityValidVoExt> getEntryEntities();
}
