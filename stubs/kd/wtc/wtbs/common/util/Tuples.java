/* Stand-in for the platform's Tuples: holder of the two-value Tuple2 (here a pair of dates from a time line). */
package kd.wtc.wtbs.common.util;

public class Tuples {

    private Tuples() {
    }

    public static class Tuple2<T1, T2> {

        private final T1 t1;
        private final T2 t2;

        public Tuple2(T1 t1, T2 t2) {
            this.t1 = t1;
            this.t2 = t2;
        }

        public T1 getT1() {
            return t1;
        }

        public T2 getT2() {
            return t2;
        }
    }
}
