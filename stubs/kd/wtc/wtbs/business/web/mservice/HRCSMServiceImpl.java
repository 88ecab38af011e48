/*
 * Stand-in for the platform's HR permission service. Data rules are not rebuilt: no rule is set up
 * for any user, so there is no filter (null) to apply.
 */
package kd.wtc.wtbs.business.web.mservice;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public class HRCSMServiceImpl implements IHRCSMService {

    private static final HRCSMServiceImpl INSTANCE = new HRCSMServiceImpl();

    public static HRCSMServiceImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public QFilter getDataRuleForBdProp(Long userId, String appNumber, String entityId, String propKey, String permItemId,
                                        Map<Object, Object> params) {
        return null;
    }
}
