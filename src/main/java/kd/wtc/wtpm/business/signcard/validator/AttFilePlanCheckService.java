/*
 * Checks that each pending item's attendance file has a supplementary-sign plan assigned on the
 * shift-belong date. init reads the files' plan schedule (AD) over the bill's date range and keeps
 * the plan BO id of the schedule row covering each item's date on the item, for PlanCheckService.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHisHelper;
import kd.wtc.wtpm.enums.SupSignCheckErrorMsgEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 人员计划校验
 */
public class AttFilePlanCheckService extends AbstractSupSignCheckService {

    private boolean checkResult = true;

    public AttFilePlanCheckService(AdCheckContext ctx) {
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
        Map<Long, List<DynamicObject>> planScheduleMap = SupSignHisHelper.getAttFilePlanHis(attFileBoIdList,
                ctx.getBillMaxDateRange().item1, ctx.getBillMaxDateRange().item2);
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            // 排班档案取生效日期内的记录，ad为补签方案boid
            DynamicObject planSchedule = getDyDate(planScheduleMap.get(adCheckVo.getAttFileId()), adCheckVo.getShiftBelongDate(), false);
            long planId = SignCardCommonService.getObjectId(planSchedule, "ad");
            if (planId != 0L) {
                adCheckVo.setAdPlanId(planId);
            }
        }
    }

    @Override
    public boolean check() {
        if (CollectionUtils.isEmpty(remainAdCheckVoList)) {
            return true;
        }
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            if (adCheckVo.getAdPlanId() == null) {
                setErrorMsg(adCheckVo, SupSignCheckErrorMsgEnum.AttFilePlanCheck, date2Str(adCheckVo.getSignDate()));
                checkResult = false;
            }
        }
        return checkResult;
    }
}
