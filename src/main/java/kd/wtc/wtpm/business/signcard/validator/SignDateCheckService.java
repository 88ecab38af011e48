/*
 * Checks the sign time of each pending item: the sign date with its work time must not be later
 * than now, since only a punch that was missed can be supplemented.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.util.Date;

import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtpm.enums.SupSignCheckErrorMsgEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 补签时间校验
 */
public class SignDateCheckService extends AbstractSupSignCheckService {

    private boolean checkResult = true;

    public SignDateCheckService(AdCheckContext ctx) {
        super(ctx);
    }

    @Override
    public void init() {
        if (remainAdCheckVoList != null) {
            return;
        }
        getRemainAdCheckVoList();
    }

    @Override
    public boolean check() {
        if (CollectionUtils.isEmpty(remainAdCheckVoList)) {
            return true;
        }
        Date now = new Date();
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            Date signPoint = adCheckVo.getSignDate() == null ? null
                    : WTCDateUtils.getDate(adCheckVo.getSignDate(), adCheckVo.getSuppleWorkTime());
            if (signPoint == null || signPoint.after(now)) {
                setErrorMsg(adCheckVo, SupSignCheckErrorMsgEnum.SignDateCheck,
                        signPoint == null ? "" : WTCInteDateUtil.formatBySysTzAndUserFmt(signPoint));
                checkResult = false;
            }
        }
        return checkResult;
    }
}
