/*
 * Supplies supplementary-sign messages: each method passes a default text, a SupSignKDString_n key
 * and the project name to ResManager.loadKDString. Most texts carry %s markers; where the method
 * passes no arguments, as in outPerm, outPermSelf, notHaveEx and exProcessNoAd, the markers come
 * back unfilled and the caller supplies values in the order each method's comment gives.
 */
package kd.wtc.wtpm.constants.suppleapply;

import kd.bos.dataentity.resource.ResManager;

/**
 * 补签提示文本
 */
public class SupSignKDString {

    private static final String PROJECT = "wtc-wtpm-business";

    /**
     * Private constructor keeps the class static-only.
     */
    private SupSignKDString() {
    }

    /**
     * 参数：人员姓名、补签日期
     */
    public static String outPerm() {
        return ResManager.loadKDString("无权为%s补签%s的卡。", "SupSignKDString_0", PROJECT);
    }

    /**
     * 参数：补签日期
     */
    public static String outPermSelf() {
        return ResManager.loadKDString("无权补签%s的卡。", "SupSignKDString_1", PROJECT);
    }

    public static String workExpChangeSingle(String dateRanges) {
        // The only method here that passes an argument: dateRanges goes to loadKDString together
        // with a text holding one %s marker.
        return ResManager.loadKDString("%s缺少任职经历，不能补签。", "SupSignKDString_2", PROJECT, dateRanges);
    }

    public static String workExpChange() {
        return ResManager.loadKDString("补签日期缺少任职经历，请注意核对。", "SupSignKDString_3", PROJECT);
    }

    public static String workExpNotInDate() {
        return ResManager.loadKDString("补签日期不在任职经历内。", "SupSignKDString_4", PROJECT);
    }

    public static String attFileDiscard() {
        return ResManager.loadKDString("考勤档案已废弃，不能补签。", "SupSignKDString_5", PROJECT);
    }

    /**
     * 参数：补签日期、规则允许补签的异常名称
     */
    public static String notHaveEx() {
        return ResManager.loadKDString("补签日期%s没有允许补签的异常（%s）。", "SupSignKDString_6", PROJECT);
    }

    /**
     * 参数：补签日期
     */
    public static String exProcessNoAd() {
        return ResManager.loadKDString("补签日期%s的异常处理方式不允许补签。", "SupSignKDString_7", PROJECT);
    }

    public static String noAttFile() {
        return ResManager.loadKDString("单据范围内没有可处理的考勤档案。", "SupSignKDString_8", PROJECT);
    }

    public static String oneSuccessSubmit() {
        return ResManager.loadKDString("已提交后台处理，有补签校验通过的人员时单据将提交。", "SupSignKDString_9", PROJECT);
    }

    public static String batchSubmitTip() {
        return ResManager.loadKDString("已提交后台处理，全部人员补签校验通过时单据才会提交。", "SupSignKDString_10", PROJECT);
    }

    public static String supSignInfoTag() {
        return ResManager.loadKDString("批量补签", "SupSignKDString_11", PROJECT);
    }
}
