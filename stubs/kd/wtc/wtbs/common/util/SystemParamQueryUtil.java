/*
 * Stand-in for the platform's system parameter query: the bill parameters of the one row of
 * wtp_billsystemparam in the store (checksubmittype, supcountcaltype, accesstag); unset without it.
 */
package kd.wtc.wtbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.wtc.wtbs.common.model.bill.BillSystemParam;

public class SystemParamQueryUtil {

    private SystemParamQueryUtil() {
    }

    public static BillSystemParam getBillSystemParam() {
        DynamicObject[] rows = ORM.load("wtp_billsystemparam", null);
        if (rows.length == 0) {
            return new BillSystemParam(null, null, false);
        }
        return new BillSystemParam(rows[0].getString("checksubmittype"), rows[0].getString("supcountcaltype"),
                rows[0].getBoolean("accesstag"));
    }
}
