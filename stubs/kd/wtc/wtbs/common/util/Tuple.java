/* Stand-in for the platform's Tuple: an immutable key/value pair. */
package kd.wtc.wtbs.common.util;

public class Tuple<T1, T2> {

    private final T1 key;
    private final T2 value;

    public Tuple(T1 key, T2 value) {
        this.key = key;
        this.value = value;
    }

    public T1 getKey() {
        return key;
    }

    public T2 getValue() {
        return value;
    }
}
