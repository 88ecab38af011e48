/* Stand-in for the platform's bill services of the current user: the employee of the user (bos_user.employee). */
package kd.wtc.wtbs.business.bill;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BillUnifyService {

    private BillUnifyService() {
    }

    /**
     * The employee id of the current user; null when the user has none.
     */
    public static Long getEmployeeBoId() {
        DynamicObject user = new HRBaseServiceHelper("bos_user").loadSingle(RequestContext.get().getCurrUserId());
        long employeeId = user == null ? 0L : user.getLong("employee");
        return employeeId == 0L ? null : employeeId;
    }
}
