/* Stand-in for the platform's data object utilities: the id held in a base data property. */
package kd.wtc.wtbs.business.util;

import kd.bos.dataentity.entity.DynamicObject;

public class WTCDynamicObjectUtils {

    private WTCDynamicObjectUtils() {
    }

    /**
     * The id of the referenced base data, or the value itself when the property holds an id; 0 when
     * unset.
     */
    public static long getBaseDataId(DynamicObject dataObject, String property) {
        return DynamicObject.getPkOf(dataObject.get(property));
    }
}
