/* Stand-in for the platform's duty shift of one attendance file on one day: here only its date type is read. */
package kd.wtc.wtbs.common.model.evaluation;

public class DutyShift {

    private final DateTypeModel dateTypeModel;

    public DutyShift(DateTypeModel dateTypeModel) {
        this.dateTypeModel = dateTypeModel;
    }

    public DateTypeModel getDateTypeModel() {
        return dateTypeModel;
    }
}
