/*
 * Resolves the supplementary-sign plan version of each pending item: the version of the item's
 * plan (set by AttFilePlanCheckService) valid on the shift-belong date becomes the item's plan, and
 * the rule BO ids of plans that name their rule directly (rule type other than "2", the rule
 * engine) go into the context for RuleCheckService. An item without a valid plan version fails.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHisHelper;
import kd.wtc.wtpm.enums.SupSignCheckErrorMsgEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 计划校验
 */
public class PlanCheckService extends AbstractSupSignCheckService {

    private boolean checkResult = true;

    public PlanCheckService(AdCheckContext ctx) {
        super(ctx);
    }

    @Override
    public void init() {
        if (remainAdCheckVoList != null) {
            return;
        }
        getRemainAdCheckVoList();
        if (CollectionUtils.isEmpty(remainAdCheckVoList)) {
            return;
        }
        Set<Long> planIds = remainAdCheckVoList.stream().map(AdCheckVo::getAdPlanId).filter(Objects::nonNull)
                .collect(Collectors.toSet());
        Map<Long, List<DynamicObject>> planHisMap = SupSignHisHelper.getPlanHis(planIds,
                ctx.getBillMaxDateRange().item1, ctx.getBillMaxDateRange().item2);
        Set<Long> ruleIdSet = Sets.newHashSetWithExpectedSize(remainAdCheckVoList.size());
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            DynamicObject planDy = getDyDate(planHisMap.get(adCheckVo.getAdPlanId()), adCheckVo.getShiftBelongDate(), true);
            if (planDy == null) {
                continue;
            }
            adCheckVo.setAdPlanDy(planDy);
            // 规则引擎方式的规则由规则校验调用引擎获取
            if (!"2".equals(planDy.getString("ruletype"))) {
                ruleIdSet.add(SignCardCommonService.getObjectId(planDy, "rule"));
            }
        }
        ctx.setRuleIdSet(ruleIdSet);
    }

    @Override
    public boolean check() {
        if (CollectionUtils.isEmpty(remainAdCheckVoList)) {
            return true;
        }
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            if (adCheckVo.getAdPlanDy() == null) {
                setErrorMsg(adCheckVo, SupSignCheckErrorMsgEnum.PlanCheck, date2Str(adCheckVo.getSignDate()));
                checkResult = false;
            }
        }
        return checkResult;
    }
}
