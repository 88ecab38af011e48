/* Stand-in for the platform's Lists: delegates to Guava's Lists. */
package kd.wtc.wtbs.common.util.third.collect;

import java.util.ArrayList;

public class Lists {

    private Lists() {
    }

    public static <E> ArrayList<E> newArrayList() {
        return com.google.common.collect.Lists.newArrayList();
    }

    @SafeVarargs
    public static <E> ArrayList<E> newArrayList(E... elements) {
        return com.google.common.collect.Lists.newArrayList(elements);
    }

    public static <E> ArrayList<E> newArrayList(Iterable<? extends E> elements) {
        return com.google.common.collect.Lists.newArrayList(elements);
    }

    public static <E> ArrayList<E> newArrayListWithCapacity(int initialCapacity) {
        return com.google.common.collect.Lists.newArrayListWithCapacity(initialCapacity);
    }

    public static <E> ArrayList<E> newArrayListWithExpectedSize(int estimatedSize) {
        return com.google.common.collect.Lists.newArrayListWithExpectedSize(estimatedSize);
    }
}
