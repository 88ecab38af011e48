/* Stand-in for the platform's rule-engine answer: the question's file, plan and date with the rule version found (or null). */
package kd.wtc.wtbs.common.model.bill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class PlanRuleEngineOutParam {

    private final DynamicObject attFileDy;
    private final DynamicObject plan;
    private final Date date;
    private final DynamicObject rule;

    public PlanRuleEngineOutParam(DynamicObject attFileDy, DynamicObject plan, Date date, DynamicObject rule) {
        this.attFileDy = attFileDy;
        this.plan = plan;
        this.date = date;
        this.rule = rule;
    }

    public DynamicObject getAttFileDy() {
        return attFileDy;
    }

    public DynamicObject getPlan() {
        return plan;
    }

    public Date getDate() {
        return date;
    }

    public DynamicObject getRule() {
        return rule;
    }
}
