/* Stand-in for the platform's Joiner: delegates to Guava's Joiner. */
package kd.wtc.wtbs.common.util.third.proxy;

public class Joiner {

    private final com.google.common.base.Joiner joiner;

    private Joiner(com.google.common.base.Joiner joiner) {
        this.joiner = joiner;
    }

    public static Joiner on(char separator) {
        return new Joiner(com.google.common.base.Joiner.on(separator));
    }

    public String join(Object first, Object second, Object... rest) {
        return joiner.join(first, second, rest);
    }
}
