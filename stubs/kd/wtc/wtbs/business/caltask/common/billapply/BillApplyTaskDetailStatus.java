/* Stand-in for the platform's status of one attendance file in a bill-apply task (matchstatus of a task-detail row). */
package kd.wtc.wtbs.business.caltask.common.billapply;

public enum BillApplyTaskDetailStatus {

    SUCCESS("SUCCESS"),
    FAIL("FAIL"),
    NOTRUN("NOTRUN");

    public final String code;

    BillApplyTaskDetailStatus(String code) {
        this.code = code;
    }
}
