/* Stand-in for the platform's data mutex: a lock is a bos_datalock row (entitykey, operationkey, objectid, user). */
package kd.wtc.wtbs.common.concurrent;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WTCMutexHelper {

    private WTCMutexHelper() {
    }

    public static void release(String entityKey, String operationKey, String objectId) {
        QFilter filter = new QFilter("entitykey", "=", entityKey).and("operationkey", "=", operationKey).and("objectid", "=", objectId);
        new HRBaseServiceHelper("bos_datalock").deleteByFilter(filter.toArray());
    }
}
