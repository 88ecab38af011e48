/* Stand-in for the platform's archive-control answer: the failed items; success when there are none. */
package kd.sdk.wtc.wtp.business.archctrl.model;

import java.util.List;

public class ArchiveControlValidateResponse {

    private final List<ArchiveControlValidateResult> failArchiveControlValidateResults;

    public ArchiveControlValidateResponse(List<ArchiveControlValidateResult> failArchiveControlValidateResults) {
        this.failArchiveControlValidateResults = failArchiveControlValidateResults;
    }

    public boolean isSuccess() {
        return failArchiveControlValidateResults.isEmpty();
    }

    public List<ArchiveControlValidateResult> getFailArchiveControlValidateResults() {
        return failArchiveControlValidateResults;
    }
}
