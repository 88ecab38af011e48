/* Stand-in for the platform's shared bill texts. */
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.resource.ResManager;

public class BillUnifyKDStringHelper {

    private BillUnifyKDStringHelper() {
    }

    public static String changeRepeat(String billName) {
        return ResManager.loadKDString("该%s已变更，不能重复变更。", "BillUnifyKDStringHelper_0", "wtc-wtbs-business", billName);
    }
}
