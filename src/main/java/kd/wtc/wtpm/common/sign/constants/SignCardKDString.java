/*
 * Supplies localized sign-card prompt texts through ResManager, each under a resource key in
 * wtc-wtpm-business.
 */
package kd.wtc.wtpm.common.sign.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * 签卡提示信息
 */
public class SignCardKDString {

    private SignCardKDString() {
    }

    public static String attFileInvalid() {
        return ResManager.loadKDString("考勤档案失效，签卡作废。", "SignCardKDString_0", "wtc-wtpm-business");
    }
}
