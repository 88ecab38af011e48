/* Stand-in for the platform's plan rule-engine service contract. */
package kd.wtc.wtbs.business.web.applybill.ruleengine;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.enums.bill.PlanSceneEnum;
import kd.wtc.wtbs.common.model.bill.PlanRuleEngineInParam;
import kd.wtc.wtbs.common.model.bill.PlanRuleEngineOutParam;

public interface IPlanRuleEngineService {

    List<PlanRuleEngineOutParam> batchCallRuleEngine(PlanSceneEnum scene, List<PlanRuleEngineInParam> inParams);

    Optional<DynamicObject> getRuleFromRuleEngineParam(List<PlanRuleEngineOutParam> outParams, DynamicObject plan, Date date,
                                                       DynamicObject attFile);
}
