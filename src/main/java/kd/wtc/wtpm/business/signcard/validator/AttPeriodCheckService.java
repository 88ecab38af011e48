/*
 * Finds the attendance period holding each pending item's shift-belong date. With checkPeriod an
 * item without a period fails; with keepPeriod the period found is kept on the item, where
 * CountSetCheckService takes it as the limitation range of a count set limited per period.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtbs.common.model.period.PeriodBillCheckResult;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.business.signcard.supplyapply.service.LimitationRangeService;
import kd.wtc.wtpm.enums.SupSignCheckErrorMsgEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 考勤期间校验
 */
public class AttPeriodCheckService extends AbstractSupSignCheckService {

    /**
     * Once an item fails this stays false, so later check calls on the same instance also return
     * false.
     */
    private boolean checkResult = true;

    /**
     * 是否校验考勤期间，不校验时没有期间也通过
     */
    private boolean checkPeriod = true;

    /**
     * 是否把考勤期间记在校验项上
     */
    private boolean keepPeriod = true;

    /**
     * Stays null until init finds items; check then treats every item as having no period.
     */
    private PeriodBillCheckResult periodResult;

    public AttPeriodCheckService(AdCheckContext ctx) {
        super(ctx);
    }

    /**
     * For example, (ctx, false, true) only records periods and fails nothing.
     */
    public AttPeriodCheckService(AdCheckContext ctx, boolean checkPeriod, boolean keepPeriod) {
        super(ctx);
        this.checkPeriod = checkPeriod;
        this.keepPeriod = keepPeriod;
    }

    @Override
    public void init() {
        // init does its work once: if the list is already in place it returns at once.
        if (remainAdCheckVoList != null) {
            return;
        }
        getRemainAdCheckVoList();
        if (CollectionUtils.isEmpty(remainAdCheckVoList)) {
            return;
        }
        // Shift-belong dates are grouped by file BO id so that one call fetches the periods of all
        // files. A file's dates may repeat.
        Map<Long, List<LocalDate>> needQueryPeriodMap = new HashMap<>(attFileBoIdList.size());
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            needQueryPeriodMap.computeIfAbsent(adCheckVo.getAttFileId(), key -> new ArrayList<>())
                    .add(WTCDateUtils.toLocalDate(adCheckVo.getShiftBelongDate()));
        }
        periodResult = LimitationRangeService.getPerAttPeriods(needQueryPeriodMap);
    }

    @Override
    public boolean check() {
        if (CollectionUtils.isEmpty(remainAdCheckVoList)) {
            return true;
        }
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            Map<LocalDate, DynamicObject> periods = periodResult == null ? null : periodResult.getPeriods().get(adCheckVo.getAttFileId());
            // A file or date with no period found yields null.
            DynamicObject period = periods == null ? null : periods.get(WTCDateUtils.toLocalDate(adCheckVo.getShiftBelongDate()));
            // A null period is stored as well and replaces any period set before.
            if (keepPeriod) {
                adCheckVo.setAttPeriod(period);
            }
            if (period == null && checkPeriod) {
                // The message names the sign date, while the lookup used the shift-belong date.
                setErrorMsg(adCheckVo, SupSignCheckErrorMsgEnum.AttPeriodCheck, date2Str(adCheckVo.getSignDate()));
                checkResult = false;
            }
        }
        return checkResult;
    }
}
