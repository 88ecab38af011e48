/* Stand-in for the platform's StopWatch: delegates to commons-lang3's StopWatch. */
package kd.wtc.wtbs.common.util.third.time;

public class StopWatch {

    private final org.apache.commons.lang3.time.StopWatch watch;

    private StopWatch(org.apache.commons.lang3.time.StopWatch watch) {
        this.watch = watch;
    }

    public static StopWatch createStarted() {
        return new StopWatch(org.apache.commons.lang3.time.StopWatch.createStarted());
    }

    public void stop() {
        watch.stop();
    }

    /** Elapsed milliseconds. */
    public long getTime() {
        return watch.getTime();
    }
}
