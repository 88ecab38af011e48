/* Stand-in for the platform's ImmutableMap: delegates to Guava's ImmutableMap. */
package kd.wtc.wtbs.common.util.third.collect;

import java.util.Map;

public class ImmutableMap {

    private ImmutableMap() {
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4) {
        return com.google.common.collect.ImmutableMap.of(k1, v1, k2, v2, k3, v3, k4, v4);
    }
}
