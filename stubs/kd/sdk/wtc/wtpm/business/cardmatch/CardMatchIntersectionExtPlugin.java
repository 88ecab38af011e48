/* Stand-in for the platform SDK's extension point before the hand-over (intersection) of punches between two shifts. */
package kd.sdk.wtc.wtpm.business.cardmatch;

public interface CardMatchIntersectionExtPlugin {

    void beforeIntersection(BeforeCardMatchIntersectionEventArgs args);
}
