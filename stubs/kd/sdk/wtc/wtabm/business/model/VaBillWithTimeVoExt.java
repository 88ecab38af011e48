/* Stand-in for the platform SDK's view of a leave bill laid onto shifts, as extension code sees it. */
package kd.sdk.wtc.wtabm.business.model;

import java.util.List;

public interface VaBillWithTimeVoExt {

    long getId();

    String getBillNo();

    long getEmployeeId();

    long getAttFileBoId();

    long getAttFileVid();

    long getParentId();

    List<VaBillEntryEntityValidVoExt> getEntryEntities();
}
