/* Stand-in for the platform SDK's extension point after card matching: a plugin may hand back adjusted multi-cards. */
package kd.sdk.wtc.wtpm.business.cardmatch;

public interface AfterCardMatchExtPlugin {

    void onAdjustMultiCard(AfterCardMatchEventArgs args);
}
