/*
 * When the caller asks for it (AdCheckContext.isCheckReason), every pending item must carry its
 * supplementary-sign reason.
 */
package kd.wtc.wtpm.business.signcard.validator;

import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtpm.enums.SupSignCheckErrorMsgEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 补签原因校验
 */
public class ReasonCheckService extends AbstractSupSignCheckService {

    /**
     * Stays false once any item lacks a reason, across later check calls on this instance.
     */
    private boolean checkResult = true;

    public ReasonCheckService(AdCheckContext ctx) {
        super(ctx);
    }

    @Override
    public void init() {
        // init only fetches the item list once; this check needs no other data.
        if (remainAdCheckVoList != null) {
            return;
        }
        getRemainAdCheckVoList();
    }

    @Override
    public boolean check() {
        // With reason checking off, every item passes without being read.
        if (!ctx.isCheckReason() || CollectionUtils.isEmpty(remainAdCheckVoList)) {
            return true;
        }
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            // Only a null reason fails; every item is visited, so each failing one gets its own
            // message.
            if (adCheckVo.getReason() == null) {
                setErrorMsg(adCheckVo, SupSignCheckErrorMsgEnum.ReasonCheck, date2Str(adCheckVo.getSignDate()));
                checkResult = false;
            }
        }
        return checkResult;
    }
}
