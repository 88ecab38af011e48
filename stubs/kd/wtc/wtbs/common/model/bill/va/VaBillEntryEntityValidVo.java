/* Stand-in for the platform's leave bill entry laid onto shifts: its valid times. */
package kd.wtc.wtbs.common.model.bill.va;

import java.util.ArrayList;
import java.util.List;

public class VaBillEntryEntityValidVo {

    private List<VaEntryValidTimeVo> vaEntryValidTimeVoList = new ArrayList<>();

    public List<VaEntryValidTimeVo> getVaEntryValidTimeVoList() {
        return vaEntryValidTimeVoList;
    }
}
