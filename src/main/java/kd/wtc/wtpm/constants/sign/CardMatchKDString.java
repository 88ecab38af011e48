/*
 * Supplies card-matching messages: each method passes a Chinese default text, its own
 * CardMatchKDString_n key and the shared project name to ResManager.loadKDString and returns the
 * result. The methods keep no state, and only depEmpJobTips and empPosOrgRelTips take arguments,
 * passing their two dates as extra arguments for the {0} and {1} markers in their texts.
 */
package kd.wtc.wtpm.constants.sign;

import kd.bos.dataentity.resource.ResManager;

/**
 * 取卡匹配提示信息
 */
public class CardMatchKDString {

    /**
     * Project name given to every lookup here; SupSignKDString uses the same value.
     */
    private static final String PROJECT = "wtc-wtpm-business";

    /**
     * Private so the class is used only through its static methods.
     */
    private CardMatchKDString() {
    }

    public static String attFileBoIdsInputTips() {
        return ResManager.loadKDString("考勤档案ID格式错误，请输入以英文逗号分隔的数字。", "CardMatchKDString_0", PROJECT);
    }

    public static String underTask() {
        return ResManager.loadKDString("考勤档案正在其他取卡匹配任务中计算，本次不计算。", "CardMatchKDString_1", PROJECT);
    }

    public static String notInAttFileEffectiveDate() {
        return ResManager.loadKDString("不在考勤档案有效期内。", "CardMatchKDString_2", PROJECT);
    }

    public static String attFileUseDiscardTips() {
        return ResManager.loadKDString("考勤档案已废弃。", "CardMatchKDString_3", PROJECT);
    }

    /**
     * startDate is passed first and endDate second, matching the {0}~{1} order in the text.
     */
    public static String depEmpJobTips(String startDate, String endDate) {
        return ResManager.loadKDString("{0}~{1}考勤档案的任职经历不存在或已变更。", "CardMatchKDString_4", PROJECT,
                startDate, endDate);
    }

    public static String empPosOrgRelTips(String startDate, String endDate) {
        return ResManager.loadKDString("{0}~{1}不在任职经历有效期内。", "CardMatchKDString_5", PROJECT, startDate, endDate);
    }

    public static String outOfLock() {
        return ResManager.loadKDString("考勤档案已被档案锁定，不允许匹配。", "CardMatchKDString_6", PROJECT);
    }

    public static String stopNotRun() {
        return ResManager.loadKDString("任务已终止，未计算。", "CardMatchKDString_7", PROJECT);
    }

    public static String sysExceptionTips() {
        return ResManager.loadKDString("系统异常，未计算。", "CardMatchKDString_8", PROJECT);
    }

    public static String reRun() {
        return ResManager.loadKDString("重新计算", "CardMatchKDString_9", PROJECT);
    }

    public static String notAuthAttFiles() {
        return ResManager.loadKDString("没有可取卡匹配的考勤档案，请检查所选人员、组织和考勤档案权限。", "CardMatchKDString_10", PROJECT);
    }
}
