/* Stand-in for the platform's Sets: delegates to Guava's Sets. */
package kd.wtc.wtbs.common.util.third.collect;

import java.util.HashSet;

public class Sets {

    private Sets() {
    }

    @SafeVarargs
    public static <E> HashSet<E> newHashSet(E... elements) {
        return com.google.common.collect.Sets.newHashSet(elements);
    }

    public static <E> HashSet<E> newHashSet(Iterable<? extends E> elements) {
        return com.google.common.collect.Sets.newHashSet(elements);
    }

    public static <E> HashSet<E> newHashSetWithExpectedSize(int expectedSize) {
        return com.google.common.collect.Sets.newHashSetWithExpectedSize(expectedSize);
    }
}
