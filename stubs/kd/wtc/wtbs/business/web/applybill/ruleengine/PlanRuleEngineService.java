/*
 * Stand-in for the platform's plan rule engine. The engine's conditions are not rebuilt: every
 * question gets the plan's own rule (its "rule" BO id), in the dated version of the scene's rule
 * entity that is valid on the question's date, read from the store.
 */
package kd.wtc.wtbs.business.web.applybill.ruleengine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.common.enums.bill.PlanSceneEnum;
import kd.wtc.wtbs.common.model.bill.PlanRuleEngineInParam;
import kd.wtc.wtbs.common.model.bill.PlanRuleEngineOutParam;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class PlanRuleEngineService implements IPlanRuleEngineService {

    private static final PlanRuleEngineService INSTANCE = new PlanRuleEngineService();

    public static PlanRuleEngineService getInstance() {
        return INSTANCE;
    }

    @Override
    public List<PlanRuleEngineOutParam> batchCallRuleEngine(PlanSceneEnum scene, List<PlanRuleEngineInParam> inParams) {
        List<PlanRuleEngineOutParam> outParams = new ArrayList<>(inParams.size());
        for (PlanRuleEngineInParam inParam : inParams) {
            QFilter filter = WTCHisServiceHelper.dataStatusValidQFilter();
            filter.and("boid", "=", DynamicObject.getPkOf(inParam.getPlan().get("rule")));
            filter.and(WTCHisServiceHelper.isCurrentVersion(false));
            List<DynamicObject> versions = Arrays.asList(ORM.load(scene.getRuleEntity(), filter.toArray()));
            DynamicObject rule = WTCHisServiceHelper.getHisVersionDy(inParam.getDate(), versions);
            outParams.add(new PlanRuleEngineOutParam(inParam.getAttFile(), inParam.getPlan(), inParam.getDate(), rule));
        }
        return outParams;
    }

    /**
     * The rule found for the same plan, file version and day.
     */
    @Override
    public Optional<DynamicObject> getRuleFromRuleEngineParam(List<PlanRuleEngineOutParam> outParams, DynamicObject plan, Date date,
                                                              DynamicObject attFile) {
        return outParams.stream()
                .filter(out -> Objects.equals(out.getPlan().getPkValue(), plan.getPkValue())
                        && Objects.equals(out.getAttFileDy().getPkValue(), attFile.getPkValue())
                        && WTCDateUtils.isSameDate(out.getDate(), date))
                .map(PlanRuleEngineOutParam::getRule).filter(Objects::nonNull).findFirst();
    }
}
