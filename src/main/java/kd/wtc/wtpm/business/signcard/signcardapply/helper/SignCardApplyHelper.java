/*
 * Reads sign card apply bills and their list rows through the shared helpers of
 * SignCardHelperFactory. Each query builds a QFilter and returns what the store finds.
 */
package kd.wtc.wtpm.business.signcard.signcardapply.helper;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtpm.business.signcard.SignCardHelperFactory;

/**
 * <h3>签卡申请单助手</h3>
 * 签卡申请单（wtpm_signcardapply）及其签卡列表行（wtpm_signcardlist，与批量补签明细同结构）的读取
 */
public class SignCardApplyHelper {

    private SignCardApplyHelper() {
    }

    /**
     * 根据id查询签卡申请单
     * @param billId 签卡申请单主键id
     * @return 单据，不存在时为null
     */
    public static DynamicObject querySignCardApply(long billId) {
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_signcardapply");
        // Filters on the primary key, so at most one bill matches.
        return serviceHelper.loadDynamicObject(new QFilter("id", "=", billId));
    }

    /**
     * 根据签卡申请单id查询签卡列表
     * @param billIds 签卡申请单id
     * @param isValid 是否有效，为null时不过滤
     * @return 签卡列表行
     */
    public static List<DynamicObject> querySignCardListByBillId(Collection<Long> billIds, Boolean isValid) {
        // A null queryProp makes the call below load whole rows.
        return querySignCardListPropByBillIds(billIds, isValid, null);
    }

    /**
     * 根据签卡申请单id查询签卡列表
     * @param billIds 签卡申请单id
     * @param isValid 是否有效，为null时不过滤
     * @param queryProp 查询的字段，为空时加载全部字段
     * @return 签卡列表行
     */
    public static List<DynamicObject> querySignCardListPropByBillIds(Collection<Long> billIds, Boolean isValid, String queryProp) {
        QFilter qFilter = new QFilter("billid", "in", billIds);
        if (isValid != null) {
            // TRUE keeps only valid rows and FALSE only invalid ones; null adds no condition
            // beyond billid.
            qFilter.and("isvalid", "=", isValid);
        }
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_signcardlist");
        // A non-empty queryProp reads just those fields through queryOriginalArray; null or empty
        // loads whole rows. Either result is copied into a new mutable list.
        if (HRStringUtils.isNotEmpty(queryProp)) {
            return Lists.newArrayList(serviceHelper.queryOriginalArray(queryProp, qFilter.toArray()));
        }
        return Lists.newArrayList(serviceHelper.loadDynamicObjectArray(qFilter.toArray()));
    }
}
