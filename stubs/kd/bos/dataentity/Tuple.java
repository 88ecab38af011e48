/* Stand-in for the platform's Tuple: an immutable pair with public fields item1 and item2. */
package kd.bos.dataentity;

public class Tuple<T1, T2> {

    public final T1 item1;
    public final T2 item2;

    public Tuple(T1 item1, T2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
