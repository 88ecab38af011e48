/* Stand-in for the platform's date type (working day, rest day, holiday) of a duty shift day. */
package kd.wtc.wtbs.common.model.evaluation;

public class DateTypeModel {

    private final Long id;

    public DateTypeModel(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
