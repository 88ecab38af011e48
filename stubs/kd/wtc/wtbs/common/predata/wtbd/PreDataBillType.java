/* Stand-in for the platform's preset bill types (wtbd_billtype): the id of the supplementary-sign bill type. */
package kd.wtc.wtbs.common.predata.wtbd;

public class PreDataBillType {

    public static final Long PD_SUPPLY_SIGN_ID = 1040L;

    private PreDataBillType() {
    }
}
