/* Stand-in for the platform's plan scenes of the rule engine; AD is the supplementary-sign plan with its rules (wtp_supplerule). */
package kd.wtc.wtbs.common.enums.bill;

public enum PlanSceneEnum {

    AD("wtp_supplerule");

    private final String ruleEntity;

    PlanSceneEnum(String ruleEntity) {
        this.ruleEntity = ruleEntity;
    }

    public String getRuleEntity() {
        return ruleEntity;
    }
}
