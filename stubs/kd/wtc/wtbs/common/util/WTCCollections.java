/* Stand-in for the platform's WTCCollections: null-safe emptiness checks and new modifiable empty collections. */
package kd.wtc.wtbs.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WTCCollections {

    private WTCCollections() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    public static <T> List<T> modifiableEmptyList() {
        return new ArrayList<>();
    }

    public static <T> Set<T> modifiableEmptySet() {
        return new HashSet<>();
    }
}
