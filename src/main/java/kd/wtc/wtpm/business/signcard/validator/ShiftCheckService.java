/*
 * Checks that each pending item's attendance file has a shift on the shift-belong date, read from
 * the duty shifts of the files over the bill's date range. The shift found is kept on the item,
 * where RuleCheckService hands it to the rule engine.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.util.Optional;

import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtbs.business.web.evaluation.EvaluationServiceHelper;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtpm.enums.SupSignCheckErrorMsgEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 排班校验
 */
public class ShiftCheckService extends AbstractSupSignCheckService {

    private boolean checkResult = true;

    private DutyShiftResponse dutyShifts;

    public ShiftCheckService(AdCheckContext ctx) {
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
        dutyShifts = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(attFileBoIdList, ctx.getBillMaxDateRange().item1,
                ctx.getBillMaxDateRange().item2);
    }

    @Override
    public boolean check() {
        if (CollectionUtils.isEmpty(remainAdCheckVoList)) {
            return true;
        }
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            Optional<Shift> shift = dutyShifts.getCurrShiftHis(adCheckVo.getAttFileId(), adCheckVo.getShiftBelongDate());
            if (shift.isPresent()) {
                adCheckVo.setShift(shift.get());
            } else {
                setErrorMsg(adCheckVo, SupSignCheckErrorMsgEnum.ShiftCheck, date2Str(adCheckVo.getSignDate()));
                checkResult = false;
            }
        }
        return checkResult;
    }
}
