/*
 * Recalculates the quota pool when sign-card entries start or stop being effective, and only when
 * counts are taken from sign cards. The ids in the param are entry ids. They are first matched
 * against single supplementary-sign bills, and whatever remains is treated as batch-bill detail
 * ids. Each group becomes AdCheckVo items and is passed to initCalcAdCheckVoQuotaPool with its own
 * bill type.
 */
package kd.wtc.wtpm.business.signcard.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtpm.business.signcard.AdCheckService;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;
import kd.wtc.wtpm.vo.suppleapply.AdDispatchTaskParam;

public class SignCardOpUpdatePoolTask extends AdBillTask {

    private static final Log LOG = LogFactory.getLog(SignCardOpUpdatePoolTask.class);

    @Override
    public void executeTask(RequestContext requestContext, AdDispatchTaskParam param) throws KDException {
        boolean calcCountBySignCard = SignCardBatchService.isCalcCountBySignCard();
        if (!calcCountBySignCard) {
            return;
        }
        Set<Long> signCardIds = param.getDataIds();
        String opType = param.getOpType();
        // opType "0" maps to "out_effective"; any other value, including null, maps to
        // "in_effective".
        String opKey = "0".equals(opType) ? "out_effective" : "in_effective";
        LOG.info("SignCardValidOpUpdateSupQuotaPoolTask.execute,opType:{}", opType);

        List<DynamicObject> supSignBillList = SupSignHelper.querySupSignBillByEntryIds(signCardIds);
        List<AdCheckVo> singleBillAdCheckVoList = new ArrayList<>(16);
        for (DynamicObject dataEntity : supSignBillList) {
            boolean isChange = dataEntity.getBoolean("ischange");
            long billId = dataEntity.getLong("id");
            DynamicObject attFileDy = dataEntity.getDynamicObject("attfile");
            DynamicObjectCollection supSignColl = dataEntity.getDynamicObjectCollection("entryentity");
            List<DynamicObject> supSignInfoList = new ArrayList<>(supSignColl.size());
            for (DynamicObject supSignInfo : supSignColl) {
                long entryId = supSignInfo.getLong("id");
                // Removing from the param's own id set both picks this bill's matching entries and
                // leaves only unclaimed ids for the batch lookup. Example: ids {11, 12, 13} with a
                // bill holding entries 11 and 12 leaves {13}.
                if (signCardIds.remove(entryId)) {
                    supSignInfoList.add(supSignInfo);
                }
            }
            // A bill with no matching entries still goes through generation, with an empty entry
            // list.
            singleBillAdCheckVoList.addAll(AdCheckService.genAdCheckVoList(billId,
                    Lists.newArrayList(attFileDy), supSignInfoList, isChange));
        }
        if (!CollectionUtils.isEmpty(singleBillAdCheckVoList)) {
            AdCheckService.initCalcAdCheckVoQuotaPool(singleBillAdCheckVoList, opKey, SignCardBillTypeEnum.OTHER_BILL);
            LOG.info("SignCardValidOpUpdateSupQuotaPoolTask.singleBillAdCheckVoList size:{}", singleBillAdCheckVoList.size());
        }
        // 如果还有没处理的入参是批量调整单
        if (!CollectionUtils.isEmpty(signCardIds)) {
            List<DynamicObject> batchBillDetailList = SupSignHelper.queryBatchBillDetailByDetailId(signCardIds);
            if (!CollectionUtils.isEmpty(batchBillDetailList)) {
                List<AdCheckVo> batchBillAdCheckVoList = AdCheckService.genAdCheckVoList(batchBillDetailList);
                AdCheckService.initCalcAdCheckVoQuotaPool(batchBillAdCheckVoList, opKey, SignCardBillTypeEnum.SUPSIGN_BATCHBILL);
                LOG.info("SignCardValidOpUpdateSupQuotaPoolTask.batchBillAdCheckVoList size:{}", batchBillAdCheckVoList.size());
            }
        }
    }
}
