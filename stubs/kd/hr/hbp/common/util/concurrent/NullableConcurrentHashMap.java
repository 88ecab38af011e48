/* Stand-in for the platform's NullableConcurrentHashMap: a ConcurrentHashMap whose lookups and puts take null without throwing. */
package kd.hr.hbp.common.util.concurrent;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A null key is never present: get gives null, containsKey false, and a put with it is ignored.
 * Putting a null value removes the key.
 */
public class NullableConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public NullableConcurrentHashMap(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public V get(Object key) {
        return key == null ? null : super.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return key != null && super.containsKey(key);
    }

    @Override
    public V put(K key, V value) {
        if (key == null) {
            return null;
        }
        return value == null ? super.remove(key) : super.put(key, value);
    }
}
