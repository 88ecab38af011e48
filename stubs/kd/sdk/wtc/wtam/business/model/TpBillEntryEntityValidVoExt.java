/* Stand-in for the platform SDK's view of a trip bill entry laid onto shifts, as extension code sees it. */
package kd.sdk.wtc.wtam.business.model;

import java.util.Date;
import java.util.List;

public interface TpBillEntryEntityValidVoExt {

    long getTpTypeId();

    long getId();

    int getRowIndex();

    String getStartMethod();

    long getAttFileBoid();

    String getEndMethod();

    Date getStartDate();

    Date getEndDate();

    Date getOwnDate();

    String getBillNo();

    int getRowCount();

    List<TpEntryValidTimeVoExt> getTpEntryValidTimeVoList();
}
