/* Stand-in for the platform's daily punch counts: must-sign and actual sign counts. */
package kd.wtc.wtbs.common.model.sign;

public class SignCardDailyResp {

    private int mustSignCount;
    private int actualSignCount;

    public int getMustSignCount() {
        return mustSignCount;
    }

    public void setMustSignCount(int mustSignCount) {
        this.mustSignCount = mustSignCount;
    }

    public int getActualSignCount() {
        return actualSignCount;
    }

    public void setActualSignCount(int actualSignCount) {
        this.actualSignCount = actualSignCount;
    }
}
