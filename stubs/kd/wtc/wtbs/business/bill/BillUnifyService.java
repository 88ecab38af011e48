/* Stand-in for the platform's bill services of the current user: the employee of the user (bos_user.employee) and whether bills are that employee's. */
package kd.wtc.wtbs.business.bill;

import java.util.Arrays;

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

    /**
     * Whether the attendance file of any of the bills is the current user's.
     */
    public static boolean verifyAttFileContainsCurrentUser(DynamicObject[] bills) {
        Long employeeId = getEmployeeBoId();
        return employeeId != null && Arrays.stream(bills).anyMatch(bill -> bill.getLong("attfile.employee") == employeeId);
    }
}
