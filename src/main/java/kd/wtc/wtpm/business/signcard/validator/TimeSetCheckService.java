/*
 * Checks the application deadline of each pending item: the time set of the item's rule
 * (wtp_suppletimeset, ids collected by RuleCheckService) allows a supplementary sign until the end
 * of the day limitdays days after the shift-belong date; a time set without days sets no deadline.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.util.Date;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.enums.SupSignCheckErrorMsgEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 补签时间设置校验
 */
public class TimeSetCheckService extends AbstractSupSignCheckService {

    private boolean checkResult = true;

    /**
     * Time sets keyed by id; it stays the empty initial map when there are no items to check.
     */
    private Map<Long, DynamicObject> timeSetMap = new NullableConcurrentHashMap<>(0);

    public TimeSetCheckService(AdCheckContext ctx) {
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
        // When two records share an id, the first is kept, so toMap does not throw on a repeated
        // id.
        timeSetMap = SupSignHelper.queryTimeSet(ctx.getTimeSetIdSet()).stream()
                .collect(Collectors.toMap(item -> item.getLong("id"), Function.identity(), (o1, o2) -> o1));
    }

    @Override
    public boolean check() {
        if (CollectionUtils.isEmpty(remainAdCheckVoList)) {
            return true;
        }
        // Read once, so every item is measured against the same instant.
        Date now = new Date();
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            // Looks up by the timeset id on the item's rule record; an item whose rule has no
            // loaded time set is skipped.
            DynamicObject timeSet = timeSetMap.get(SignCardCommonService.getObjectId(adCheckVo.getAdRuleDy(), "timeset"));
            // A zero or negative limitdays also skips the item.
            if (timeSet == null || timeSet.getInt("limitdays") <= 0) {
                continue;
            }
            // Example: a shift-belong date of the 3rd with limitdays 2 gives the 5th, and the
            // deadline is the last moment of the 5th.
            Date deadline = WTCDateUtils.getDayLastDate(WTCDateUtils.addDays(adCheckVo.getShiftBelongDate(), timeSet.getInt("limitdays")));
            // Strict comparison: a check at exactly the deadline still passes, while one on the
            // 6th fails.
            if (now.after(deadline)) {
                setErrorMsg(adCheckVo, SupSignCheckErrorMsgEnum.TimeSetCheck, date2Str(adCheckVo.getSignDate()),
                        WTCInteDateUtil.formatBySysTzAndUserFmt(deadline));
                checkResult = false;
            }
        }
        return checkResult;
    }
}
