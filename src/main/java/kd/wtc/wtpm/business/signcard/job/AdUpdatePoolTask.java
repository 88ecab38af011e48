/*
 * Refreshes the supplementary-sign quota pool after a bill operation, either by calculating it
 * directly or by re-running the card matching that feeds it. executeTask first calls handleOp,
 * which loads the bill or the batch-bill detail rows, may persist original punch cards, and turns
 * the rows into AdCheckVo items. handleOp also stores the batch bill number in the billNo field,
 * which executeTask reads later. needCardMatch then chooses between a direct pool calculation and
 * card matching over the date ranges built from those items.
 */
package kd.wtc.wtpm.business.signcard.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtbs.business.task.common.WTCSource;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.time.StopWatch;
import kd.wtc.wtpm.business.cardmatch.SignCardService;
import kd.wtc.wtpm.business.signcard.AdCheckService;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;
import kd.wtc.wtpm.vo.suppleapply.AdDispatchTaskParam;
import kd.wtc.wtpm.vo.suppleapply.AdTriggerMatch;

public class AdUpdatePoolTask extends AdBillTask {

    private static final Log LOG = LogFactory.getLog(AdUpdatePoolTask.class);
    /**
     * Written by handleOp and read by executeTask for the batch match description, so handleOp
     * must run first; it is only reassigned when batch detail rows are found.
     */
    private String billNo;

    @Override
    public void executeTask(RequestContext requestContext, AdDispatchTaskParam param) throws KDException {
        String opType = param.getOpType();
        // 1、根据单据类型和操作类型获取相关信息
        List<AdCheckVo> adCheckVoList = handleOp(param);
        LOG.info("AdUpdatePoolTask.execute begin opType:{}", opType);
        // Example: opType "audit" with sign-card counting off gives true, so matching runs. The
        // same op with counting on gives false, and the pool is calculated from adCheckVoList
        // instead.
        boolean needCardMatch = needCardMatch(opType);
        StopWatch stopWatch = StopWatch.createStarted();
        if (!needCardMatch) {
            LOG.info("AdUpdatePoolTask.execute not need execute card match");
            if ("card_match".equals(opType)) {
                // 刷卡匹配结果生成配额池
                SupQuotaPoolTaskService.updateQuotaPoolByCardMatch(param);
            } else {
                // 不走刷卡匹配，直接计算配额池
                AdCheckService.initCalcAdCheckVoQuotaPool(adCheckVoList, opType, param.getBillType());
            }
        } else {
            LOG.info("AdUpdatePoolTask.execute need execute card match");
            // 2、入参转换
            List<AdTriggerMatch> adTriggerMatches = SupQuotaPoolTaskService.getSupInfoByAdjoinDate(adCheckVoList);
            SignCardService signCardService = new SignCardService();
            // 3、刷卡匹配
            if (SignCardBillTypeEnum.SUPSIGN_BATCHBILL == param.getBillType()) {
                // The same description, built from billNo, is passed to every match call for this
                // batch bill.
                String desc = SupSignKDString.supSignInfoTag() + "：" + billNo;
                // 批量调整单基于考勤档案和时间范围刷卡匹配
                for (AdTriggerMatch adTriggerMatch : adTriggerMatches) {
                    signCardService.startMatch(adTriggerMatch.getStartDate(), adTriggerMatch.getEndDate(),
                            adTriggerMatch.getAttFileIds(), WTCSource.BATCH_AD.getCode(), desc);
                }
            } else {
                // 按员工和考勤档案刷卡匹配
                for (AdTriggerMatch adTriggerMatch : adTriggerMatches) {
                    // Unlike the batch path, this call also narrows the match by employee ids and
                    // passes no description.
                    signCardService.startMatch(adTriggerMatch.getStartDate(), adTriggerMatch.getEndDate(),
                            adTriggerMatch.getEmployeeIds(), adTriggerMatch.getAttFileIds(), 2);
                }
            }
        }
        stopWatch.stop();
        LOG.info("AdUpdatePoolTask.execute end use time:{}", stopWatch.getTime());
    }

    /**
     * Never returns null: the list stays empty when billType is null, when the op is "card_match",
     * or when no rows are found. Batch bills are read through queryBatchBillDetailCheckPass; other
     * bills come from the param or are queried by id.
     */
    private List<AdCheckVo> handleOp(AdDispatchTaskParam param) {
        LOG.info("AdUpdatePoolTask.handleOp begin");
        Set<Long> dataIds = param.getDataIds();
        SignCardBillTypeEnum billType = param.getBillType();
        String opType = param.getOpType();
        List<AdCheckVo> allAdCheckVoList = new ArrayList<>(0);
        // 无单据类型或刷卡匹配操作时不处理
        if (billType == null || "card_match".equals(opType)) {
            return allAdCheckVoList;
        }
        // 持久化原始卡
        boolean genSignCard = ("audit".equals(opType) || "submiteffect".equals(opType))
                && param.isNeedGenSignCard();

        List<DynamicObject> billDetailList;
        if (SignCardBillTypeEnum.SUPSIGN_BATCHBILL == billType) {
            // 查询批量调整单明细数据
            billDetailList = SupSignHelper.queryBatchBillDetailCheckPass(dataIds);
            if (!CollectionUtils.isEmpty(billDetailList)) {
                if (genSignCard) {
                    LOG.info("AdUpdatePoolTask.handleOp batch ad bill gen signcard");
                    SignCardBatchService.genPunchCardByListDataList(billDetailList);
                }
                // 持久化之后重新生成
                billNo = billDetailList.get(0).getString("billno");
                allAdCheckVoList = AdCheckService.genAdCheckVoList(billDetailList);
            }
        } else {
            // 单据数据：同步时取入参数据，否则按id查询
            DynamicObject[] billList;
            // In sync mode the caller's in-memory bills are reused; a null array falls back to the
            // id query.
            if (param.isSync() && param.getBillDys() != null) {
                billList = param.getBillDys();
            } else {
                // 根据id查询单据集合
                billList = SupSignHelper.querySupSignBillById(dataIds);
            }
            if (billList != null && billList.length > 0) {
                if (genSignCard) {
                    LOG.info("AdUpdatePoolTask.handleOp ad bill gen signcard");
                    // 生成原始打卡记录
                    SignCardBatchService.genPunchCardByBillEntity(billList);
                }
                // 持久化之后重新生成
                allAdCheckVoList = AdCheckService.genAdCheckVoListForSingleBill(Lists.newArrayList(billList));
            }
        }
        return allAdCheckVoList;
    }

    /**
     * Any other op, including "card_match", yields false and takes the non-matching branch in
     * executeTask.
     */
    private boolean needCardMatch(String opType) {
        // 如果按补签卡计算次数 则不用刷卡
        boolean calcCountBySignCard = SignCardBatchService.isCalcCountBySignCard();
        if (calcCountBySignCard) {
            return false;
        }
        // 审核 或者 提交生效 时需要刷卡匹配
        return "audit".equals(opType) || "submiteffect".equals(opType);
    }

}
