/*
 * Loads the sign-card records that belong to the bill ids in the param and generates original
 * punch cards from them, with no quota pool or matching work.
 */
package kd.wtc.wtpm.business.signcard.job;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;
import kd.wtc.wtpm.business.signcard.signcardapply.helper.SignCardApplyHelper;
import kd.wtc.wtpm.vo.suppleapply.AdDispatchTaskParam;

public class SignCardGenPunchCardTask extends AdBillTask {
    @Override
    public void executeTask(RequestContext requestContext, AdDispatchTaskParam param) throws KDException {
        Set<Long> dataIds = param.getDataIds();
        // 根据id查询补签记录集合
        List<DynamicObject> signCardList = SignCardApplyHelper.querySignCardListByBillId(dataIds, null);
        // This is the same generator that the batch-bill path of AdUpdatePoolTask uses for its
        // detail rows.
        SignCardBatchService.genPunchCardByListDataList(signCardList);
    }

}
