/* Stand-in for the platform's rule-engine question: which rule of the plan applies to the attendance file on the date. */
package kd.wtc.wtbs.common.model.bill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class PlanRuleEngineInParam {

    private DynamicObject attFile;
    private Object shift;
    private DynamicObject plan;
    private Date date;

    public DynamicObject getAttFile() {
        return attFile;
    }

    public void setAttFile(DynamicObject attFile) {
        this.attFile = attFile;
    }

    public void setShift(Object shift) {
        this.shift = shift;
    }

    public DynamicObject getPlan() {
        return plan;
    }

    public void setPlan(DynamicObject plan) {
        this.plan = plan;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
