/* Stand-in for the platform SDK's view of a leave bill entry laid onto shifts, as extension code sees it. */
package kd.sdk.wtc.wtabm.business.model;

public interface VaBillEntryEntityValidVoExt {
}
