/* Stand-in for the platform's trial multi-card entry: must-sign points as dates and the effective point found for each. */
package kd.wtc.wtbs.common.model.sign;

import java.util.Date;

public class MultiCardEntryDTO {

    private Long employeeId;
    private Date matchDate;
    private Date mustPoint;
    private Date mustPointUtc;
    private Long pointDescId;
    private Date effectivePoint;

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public void setMatchDate(Date matchDate) {
        this.matchDate = matchDate;
    }

    public Date getMustPoint() {
        return mustPoint;
    }

    public void setMustPoint(Date mustPoint) {
        this.mustPoint = mustPoint;
    }

    public Date getMustPointUtc() {
        return mustPointUtc;
    }

    public void setMustPointUtc(Date mustPointUtc) {
        this.mustPointUtc = mustPointUtc;
    }

    public Long getPointDescId() {
        return pointDescId;
    }

    public void setPointDescId(Long pointDescId) {
        this.pointDescId = pointDescId;
    }

    public Date getEffectivePoint() {
        return effectivePoint;
    }

    public void setEffectivePoint(Date effectivePoint) {
        this.effectivePoint = effectivePoint;
    }
}
