/* Stand-in for the platform's common history service: a dated version is in effect unless its datastatus is "-1" (discarded). */
package kd.wtc.wtbs.business.history.service;

import kd.bos.orm.query.QFilter;

public class WTCCommonHisService {

    private WTCCommonHisService() {
    }

    public static QFilter getEffectQFilter() {
        return new QFilter("datastatus", "!=", "-1");
    }
}
