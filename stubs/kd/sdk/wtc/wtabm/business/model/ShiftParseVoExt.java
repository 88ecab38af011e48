/* Stand-in for the platform SDK's view of a bill valid time's shift parse data, as extension code sees it. */
package kd.sdk.wtc.wtabm.business.model;

public interface ShiftParseVoExt {
}
