/*
 * Stand-in for the platform's operation service. The operation engine (validators and plug-ins of
 * the bill) is not rebuilt: an operation only moves the bills to the status it leads to (save: A,
 * submit: B, submiteffect and audit: C) and fails when a bill is not in the store.
 */
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OperationServiceHelper {

    private static final Map<String, String> STATUS_OF_OPERATION = Map.of("save", "A", "submit", "B", "submiteffect", "C", "audit", "C");

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        for (Object pk : pks) {
            DynamicObject bill = helper.queryOne(pk);
            if (bill == null) {
                return new OperationResult(false);
            }
            if (STATUS_OF_OPERATION.containsKey(operationKey)) {
                bill.set("billstatus", STATUS_OF_OPERATION.get(operationKey));
                helper.updateDataOne(bill);
            }
        }
        return new OperationResult(true);
    }
}
