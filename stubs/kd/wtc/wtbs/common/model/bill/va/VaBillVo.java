/* Stand-in for the platform's leave bill as the leave service hands it over: the stored bill (header and entryentity rows). */
package kd.wtc.wtbs.common.model.bill.va;

import kd.bos.dataentity.entity.DynamicObject;

public class VaBillVo {

    private DynamicObject bill;

    public DynamicObject getBill() {
        return bill;
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }
}
