/* Stand-in for the platform's data permission service: the stand-in's users may see all data, so there is no rule (null). */
package kd.wtc.wtbs.business.auth;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public class WTCDataPermissionServiceImpl {

    private static final WTCDataPermissionServiceImpl INSTANCE = new WTCDataPermissionServiceImpl();

    public static WTCDataPermissionServiceImpl getInstance() {
        return INSTANCE;
    }

    public QFilter getDataRule(long userId, String appId, String entity, String field, String permItemId, Map<Object, Object> params) {
        return null;
    }
}
