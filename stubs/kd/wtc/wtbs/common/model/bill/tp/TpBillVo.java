/* Stand-in for the platform's trip bill as the trip service hands it over: the stored bill (header and entryentity rows). */
package kd.wtc.wtbs.common.model.bill.tp;

import kd.bos.dataentity.entity.DynamicObject;

public class TpBillVo {

    private DynamicObject bill;

    public DynamicObject getBill() {
        return bill;
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }
}
