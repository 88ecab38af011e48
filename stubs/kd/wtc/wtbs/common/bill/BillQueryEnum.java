/* Stand-in for the platform's bill kinds of the unified bill query: AD is the supplementary-sign bill. */
package kd.wtc.wtbs.common.bill;

public enum BillQueryEnum {

    AD("isnottrip");

    private final String isNotTrip;

    BillQueryEnum(String isNotTrip) {
        this.isNotTrip = isNotTrip;
    }

    /**
     * The bill's property telling a bill that is not a business trip.
     */
    public String getIsNotTrip() {
        return isNotTrip;
    }
}
