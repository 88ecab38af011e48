/* Stand-in for the platform's business utilities: whether the current user is a super user (bos_user.issuperuser). */
package kd.wtc.wtbs.business.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class WtbsBusinessUtils {

    private WtbsBusinessUtils() {
    }

    public static boolean isSuperUser() {
        DynamicObject[] users = ORM.load("bos_user", new QFilter("id", "=", RequestContext.get().getCurrUserId()).toArray());
        return users.length > 0 && users[0].getBoolean("issuperuser");
    }
}
