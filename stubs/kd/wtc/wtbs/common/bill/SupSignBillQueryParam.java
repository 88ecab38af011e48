/* Stand-in for the platform's bill query parameter of supplementary-sign bills. */
package kd.wtc.wtbs.common.bill;

public class SupSignBillQueryParam extends BillQueryParam {
}
