/* Stand-in for the platform's HR data object utilities: copies one object's values onto another. */
package kd.hr.hbp.common.util;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.emptySet());
    }

    /**
     * Copies every value but the ignored properties; entries row by row into the target's entries.
     */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreProperties) {
        source.getValues().forEach((property, value) -> {
            if (ignoreProperties.contains(property)) {
                return;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(property);
                rows.clear();
                ((DynamicObjectCollection) value).forEach(row -> copy(row, rows.addNew(), Collections.emptySet()));
            } else {
                target.set(property, value);
            }
        });
    }
}
