/* Stand-in for the platform's HR permission service contract. */
package kd.wtc.wtbs.business.web.mservice;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public interface IHRCSMService {

    QFilter getDataRuleForBdProp(Long userId, String appNumber, String entityId, String propKey, String permItemId,
                                 Map<Object, Object> params);
}
