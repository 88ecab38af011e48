/*
 * Checks the remaining supplementary-sign items against archive control, which either locks a day
 * or reports a passed deadline for it. init collects the remaining items once, sends one
 * validation request for all of them and indexes the failed results by data index. check then
 * marks every item that has a matching failure as failed. The call order is init, then check, and
 * checkResult stays true unless an item fails.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlItem;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateRequest;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateResponse;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateResult;
import kd.wtc.wtbs.business.archctrl.ArchiveControlSupport;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtpm.enums.SupSignCheckErrorMsgEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

public class ArchiveControlCheckService extends AbstractSupSignCheckService {
    /**
     * Overall result of check. The first failed item sets it to false, and it is never reset.
     */
    private boolean checkResult = true;
    private List<ArchiveControlValidateResult> validateResultList;

    private Map<Long, ArchiveControlValidateResult> validateResultMap;

    public ArchiveControlCheckService(AdCheckContext adCheckContext) {
        super(adCheckContext);
    }

    /**
     * Form ids of the supplementary-sign pages. They select the archive-control business type.
     */
    private static final Set<String> supSign = ImmutableSetUtil.of("wtpm_supsignpc", "wtpm_supsignself", "wtpm_supsignbatch", "wtpm_supsignlist");

    @Override
    public void init() {
        LOG.info("ArchiveControlCheckService.init");
        // A non-null remaining list means init already ran, so the validation request is sent only
        // once per instance.
        if (remainAdCheckVoList != null) {
            return;
        }
        validateResultList = new ArrayList<>(10);
        getRemainAdCheckVoList();
        // With nothing left to check no request is sent, and check returns true at once.
        if (CollectionUtils.isEmpty(remainAdCheckVoList)) {
            return;
        }
        initArchiveControlValidateResultList();
        LOG.info("ArchiveControlCheckService.init.end");
    }

    @Override
    public boolean check() {
        if (CollectionUtils.isEmpty(remainAdCheckVoList)) {
            return true;
        }
        LOG.info("ArchiveControlCheckService.check");
        for (int i = 0; i < remainAdCheckVoList.size(); i++) {
            checkArchiveControl(remainAdCheckVoList.get(i), i);
        }
        LOG.info("ArchiveControlCheckService.check.end{}", checkResult);
        return checkResult;
    }

    private void checkArchiveControl(AdCheckVo adCheckVo, long dataIndex) {
        ArchiveControlValidateResult result = validateResultMap.get(dataIndex);
        // An item fails only when a failure exists for its position in the request and that
        // failure's attendance file is the item's own.
        if (result == null || !Objects.equals(adCheckVo.getAttFileId(), result.getAttFileBoId())) {
            return;
        }
        // 校验类型为0时表示锁定，否则为超过截止时间
        if (result.getValidateType() == 0) {
            setErrorMsg(adCheckVo, SupSignCheckErrorMsgEnum.ArchiveControlLock, WTCInteDateUtil.formatDateBySysTzAndUserFmt(adCheckVo.getSignDate()));
        } else {
            setErrorMsg(adCheckVo, SupSignCheckErrorMsgEnum.ArchiveControlDeadLine, WTCInteDateUtil.formatDateBySysTzAndUserFmt(adCheckVo.getSignDate()), WTCInteDateUtil.formatByUserTzAndFmt(result.getDeadline()));
        }
        adCheckVo.setNotRunType(1);
        checkResult = false;
    }

    private void initArchiveControlValidateResultList() {
        String type = getArchCtrlBizType(ctx.getBillType().getPermEntityId());
        List<ArchiveControlItem> items = new ArrayList<>(10);
        for (int i = 0; i < remainAdCheckVoList.size(); i++) {
            AdCheckVo adCheckVo = remainAdCheckVoList.get(i);
            // Each item is checked for the single day its shift belongs to, keyed by its position
            // in the list (items of several files share an entry, and items of list rows have no
            // entry id), with the bill id and the item itself attached.
            Date shiftBelongDate = adCheckVo.getShiftBelongDate();
            ArchiveControlItem item = ArchiveControlItem.ofDay(i, adCheckVo.getAttFileId(), shiftBelongDate);
            item.setBillId(adCheckVo.getId());
            item.setDataObj(adCheckVo);
            items.add(item);
        }
        ArchiveControlValidateRequest request = new ArchiveControlValidateRequest();
        request.setArchiveControlItems(items);
        request.setBizType(type);
        request.setOperateTime(new Date());
        // The entity, app and operation key go into the request parameters only when the bill type
        // is known.
        if (ctx.getBillType()!=null){
            request.getParamMap().put("entityId",ctx.getBillType().getPermEntityId());
            request.getParamMap().put("appId",ctx.getBillType().getPermAppNumber());
            request.getParamMap().put("operateKey",ctx.getFormOpKey());
        }

        ArchiveControlValidateResponse response = ArchiveControlSupport.getInstance().validateDateRange(request);
        LOG.info("request：{}",request);
        // Only failed results are kept. When the response has none, the empty list created in init
        // is used, so the map ends up empty.
        if (response.getFailArchiveControlValidateResults() != null) {
            validateResultList = response.getFailArchiveControlValidateResults();
        }
        validateResultMap = validateResultList.stream()
                .collect(Collectors.toMap(ArchiveControlValidateResult::getDataIndex, result -> result, (existing, replacement) -> replacement));
    }

    private String getArchCtrlBizType(String key) {
        String type;
        // Example: wtpm_supsignbatch gives acsubill, and any other permission entity id gives
        // accard.
        if (supSign.contains(key)) {
            type = "acsubill";
        } else {
            type = "accard";
        }
        return type;
    }
}
