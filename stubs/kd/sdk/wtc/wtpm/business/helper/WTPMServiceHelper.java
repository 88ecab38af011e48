/*
 * Stand-in for the platform SDK's service of the attendance-matching module: a custom card-matching
 * task is handed to the module's SignCardService, which saves and dispatches it. A failure comes
 * back as a failed result with its message.
 */
package kd.sdk.wtc.wtpm.business.helper;

import kd.bos.entity.api.ApiResult;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchTaskParam;
import kd.wtc.wtpm.business.cardmatch.SignCardService;

public class WTPMServiceHelper {

    private WTPMServiceHelper() {
    }

    public static ApiResult executeCustomCardMatchTask(CardMatchTaskParam param) {
        try {
            new SignCardService().startMatch(param);
            return ApiResult.success();
        } catch (RuntimeException e) {
            return ApiResult.fail("fail", e.getMessage());
        }
    }
}
