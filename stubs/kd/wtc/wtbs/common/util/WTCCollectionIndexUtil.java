/* Stand-in for the platform's WTCCollectionIndexUtil: reads a list element by index without going out of bounds. */
package kd.wtc.wtbs.common.util;

import java.util.List;
import java.util.Optional;

public class WTCCollectionIndexUtil {

    private WTCCollectionIndexUtil() {
    }

    /** The element at index, or empty when the index is outside the list or the element is null. */
    public static <T> Optional<T> getEleFromList(List<T> list, int index) {
        if (index < 0 || index >= list.size()) {
            return Optional.empty();
        }
        return Optional.ofNullable(list.get(index));
    }
}
