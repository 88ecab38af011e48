/* Stand-in for the platform's bill system parameters, as read from the parameter row. */
package kd.wtc.wtbs.common.model.bill;

public class BillSystemParam {

    private final String checkSubmitType;
    private final String supCountCalType;
    private final boolean accessTag;

    public BillSystemParam(String checkSubmitType, String supCountCalType, boolean accessTag) {
        this.checkSubmitType = checkSubmitType;
        this.supCountCalType = supCountCalType;
        this.accessTag = accessTag;
    }

    public String getCheckSubmitType() {
        return checkSubmitType;
    }

    public String getSupCountCalType() {
        return supCountCalType;
    }

    public boolean isAccessTag() {
        return accessTag;
    }
}
