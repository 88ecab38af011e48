/* Stand-in for the platform's bill types with their names. */
package kd.wtc.wtbs.common.enums.bill;

import kd.bos.dataentity.resource.ResManager;

public enum BillTypeEnum {

    SUPPLEMENTBILL("补签单");

    private final String billName;

    BillTypeEnum(String billName) {
        this.billName = billName;
    }

    public String getBillName() {
        return ResManager.loadKDString(billName, "BillTypeEnum_" + name(), "wtc-wtbs-common");
    }
}
