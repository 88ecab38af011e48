/* Stand-in for the platform's Maps: delegates to Guava's Maps. */
package kd.wtc.wtbs.common.util.third.collect;

import java.util.HashMap;

public class Maps {

    private Maps() {
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return com.google.common.collect.Maps.newHashMap();
    }

    public static <K, V> HashMap<K, V> newHashMapWithExpectedSize(int expectedSize) {
        return com.google.common.collect.Maps.newHashMapWithExpectedSize(expectedSize);
    }
}
