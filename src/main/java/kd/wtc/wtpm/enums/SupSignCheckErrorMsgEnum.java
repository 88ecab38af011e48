/*
 * Keeps three localized message templates for each supplement pre-check: one for single supplement
 * bills, one for batch supplement and one for sign-card apply. Each template is held as a
 * Supplier, so ResManager.loadKDString runs each time get() is called rather than once when the
 * enum class loads. A caller picks a getter by bill kind, calls get(), and fills the %s slots with
 * String.format. The three variants of any one constant have the same number of slots, so the same
 * arguments fit whichever variant is chosen.
 */
package kd.wtc.wtpm.enums;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * 补签校验错误信息：每项分单张补签、批量补签和签卡申请三种文本，均为String.format格式
 */
public enum SupSignCheckErrorMsgEnum {
    /**
     * 考勤档案有效期校验
     */
    AttFileEffCheck(() -> ResManager.loadKDString("补签日期%s不在考勤档案的有效期（%s至%s）内。", "SupSignCheckErrorMsgEnum_0", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("人员补签日期%s不在考勤档案的有效期（%s至%s）内。", "SupSignCheckErrorMsgEnum_1", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("签卡日期%s不在考勤档案的有效期（%s至%s）内。", "SupSignCheckErrorMsgEnum_2", "wtc-wtpm-business")),
    /**
     * 考勤状态校验
     */
    AttFileStatusCheck(() -> ResManager.loadKDString("补签日期%s考勤档案已停止考勤。", "SupSignCheckErrorMsgEnum_3", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("人员补签日期%s考勤档案已停止考勤。", "SupSignCheckErrorMsgEnum_4", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("签卡日期%s考勤档案已停止考勤。", "SupSignCheckErrorMsgEnum_5", "wtc-wtpm-business")),
    /**
     * 补签规则校验
     */
    RuleCheck(() -> ResManager.loadKDString("补签日期%s未找到适用的补签规则。", "SupSignCheckErrorMsgEnum_6", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("人员补签日期%s未找到适用的补签规则。", "SupSignCheckErrorMsgEnum_7", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("签卡日期%s未找到适用的补签规则。", "SupSignCheckErrorMsgEnum_8", "wtc-wtpm-business")),
    /**
     * 封存锁定
     */
    ArchiveControlLock(() -> ResManager.loadKDString("补签日期%s的考勤数据已封存。", "SupSignCheckErrorMsgEnum_9", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("人员补签日期%s的考勤数据已封存。", "SupSignCheckErrorMsgEnum_10", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("签卡日期%s的考勤数据已封存。", "SupSignCheckErrorMsgEnum_11", "wtc-wtpm-business")),
    /**
     * 封存截止
     */
    ArchiveControlDeadLine(() -> ResManager.loadKDString("补签日期%s的考勤数据已过封存截止时间%s。", "SupSignCheckErrorMsgEnum_12", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("人员补签日期%s的考勤数据已过封存截止时间%s。", "SupSignCheckErrorMsgEnum_13", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("签卡日期%s的考勤数据已过封存截止时间%s。", "SupSignCheckErrorMsgEnum_14", "wtc-wtpm-business")),
    /**
     * 补签时间校验
     */
    SignDateCheck(() -> ResManager.loadKDString("补签时间%s晚于当前时间。", "SupSignCheckErrorMsgEnum_15", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("人员补签时间%s晚于当前时间。", "SupSignCheckErrorMsgEnum_16", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("签卡时间%s晚于当前时间。", "SupSignCheckErrorMsgEnum_17", "wtc-wtpm-business")),
    /**
     * 冻结期间校验
     */
    FrozenDateCheck(() -> ResManager.loadKDString("补签日期%s处于考勤冻结期间。", "SupSignCheckErrorMsgEnum_18", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("人员补签日期%s处于考勤冻结期间。", "SupSignCheckErrorMsgEnum_19", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("签卡日期%s处于考勤冻结期间。", "SupSignCheckErrorMsgEnum_20", "wtc-wtpm-business")),
    /**
     * 排班校验
     */
    ShiftCheck(() -> ResManager.loadKDString("补签日期%s未排班。", "SupSignCheckErrorMsgEnum_21", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("人员补签日期%s未排班。", "SupSignCheckErrorMsgEnum_22", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("签卡日期%s未排班。", "SupSignCheckErrorMsgEnum_23", "wtc-wtpm-business")),
    /**
     * 人员计划校验
     */
    AttFilePlanCheck(() -> ResManager.loadKDString("补签日期%s考勤档案未分配补签方案。", "SupSignCheckErrorMsgEnum_24", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("人员补签日期%s考勤档案未分配补签方案。", "SupSignCheckErrorMsgEnum_25", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("签卡日期%s考勤档案未分配补签方案。", "SupSignCheckErrorMsgEnum_26", "wtc-wtpm-business")),
    /**
     * 计划校验
     */
    PlanCheck(() -> ResManager.loadKDString("补签日期%s未找到有效的补签方案。", "SupSignCheckErrorMsgEnum_27", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("人员补签日期%s未找到有效的补签方案。", "SupSignCheckErrorMsgEnum_28", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("签卡日期%s未找到有效的补签方案。", "SupSignCheckErrorMsgEnum_29", "wtc-wtpm-business")),
    /**
     * 补签原因校验
     */
    ReasonCheck(() -> ResManager.loadKDString("补签日期%s未填写补签原因。", "SupSignCheckErrorMsgEnum_30", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("人员补签日期%s未填写补签原因。", "SupSignCheckErrorMsgEnum_31", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("签卡日期%s未填写签卡原因。", "SupSignCheckErrorMsgEnum_32", "wtc-wtpm-business")),
    /**
     * 考勤期间校验
     */
    AttPeriodCheck(() -> ResManager.loadKDString("补签日期%s未找到考勤期间。", "SupSignCheckErrorMsgEnum_33", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("人员补签日期%s未找到考勤期间。", "SupSignCheckErrorMsgEnum_34", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("签卡日期%s未找到考勤期间。", "SupSignCheckErrorMsgEnum_35", "wtc-wtpm-business")),
    /**
     * 补签时间设置校验
     */
    TimeSetCheck(() -> ResManager.loadKDString("补签日期%s已过补签申请截止时间%s。", "SupSignCheckErrorMsgEnum_36", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("人员补签日期%s已过补签申请截止时间%s。", "SupSignCheckErrorMsgEnum_37", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("签卡日期%s已过签卡申请截止时间%s。", "SupSignCheckErrorMsgEnum_38", "wtc-wtpm-business")),
    /**
     * 次数段校验
     */
    CountSetCheck(() -> ResManager.loadKDString("补签日期%s所在周期的补签次数已超过上限%s次。", "SupSignCheckErrorMsgEnum_39", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("人员补签日期%s所在周期的补签次数已超过上限%s次。", "SupSignCheckErrorMsgEnum_40", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("签卡日期%s所在周期的签卡次数已超过上限%s次。", "SupSignCheckErrorMsgEnum_41", "wtc-wtpm-business")),
    /**
     * 按原因的次数段校验
     */
    CountSetReasonCheck(() -> ResManager.loadKDString("补签日期%s所在周期以%s为原因的补签次数已超过上限%s次。", "SupSignCheckErrorMsgEnum_42", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("人员补签日期%s所在周期以%s为原因的补签次数已超过上限%s次。", "SupSignCheckErrorMsgEnum_43", "wtc-wtpm-business"),
            () -> ResManager.loadKDString("签卡日期%s所在周期以%s为原因的签卡次数已超过上限%s次。", "SupSignCheckErrorMsgEnum_44", "wtc-wtpm-business"));

    /**
     * The single texts start with 补签日期, or with 补签时间 for SignDateCheck. Most constants need one %s
     * for the date. AttFileEffCheck and CountSetReasonCheck need three, and
     * ArchiveControlDeadLine, TimeSetCheck and CountSetCheck need two.
     */
    private final Supplier<String> singleSupSign;
    /**
     * The batch texts are the single texts with 人员 in front. The slot count and order are
     * unchanged, so a batch caller passes the same arguments as a single caller.
     */
    private final Supplier<String> batchSupSign;
    /**
     * The sign-card texts start with 签卡日期 or 签卡时间. ReasonCheck, TimeSetCheck, CountSetCheck and
     * CountSetReasonCheck also say 签卡 where the other variants say 补签.
     */
    private final Supplier<String> signCardApply;

    /**
     * The arguments run single, batch, sign-card, and every constant lists its lambdas in that
     * order. The resource keys follow that order too: constant k uses _3k, _3k+1 and _3k+2, from
     * _0 on AttFileEffCheck to _44 on CountSetReasonCheck.
     */
    SupSignCheckErrorMsgEnum(Supplier<String> singleSupSign, Supplier<String> batchSupSign, Supplier<String> signCardApply) {
        this.singleSupSign = singleSupSign;
        this.batchSupSign = batchSupSign;
        this.signCardApply = signCardApply;
    }

    /**
     * Returns the supplier, not the text. For example,
     * String.format(CountSetCheck.getSingleSupSign().get(), "2024-03-04", 3) yields
     * 补签日期2024-03-04所在周期的补签次数已超过上限3次。
     */
    public Supplier<String> getSingleSupSign() {
        return singleSupSign;
    }

    /**
     * For AttFileEffCheck the three arguments are the date, then the validity start and end. For
     * example, ("2024-03-04", "2024-01-01", "2024-02-29") fills 人员补签日期%s不在考勤档案的有效期（%s至%s）内。 in
     * that order.
     */
    public Supplier<String> getBatchSupSign() {
        return batchSupSign;
    }

    /**
     * For CountSetReasonCheck the order is the date, the reason text and then the limit, matching
     * 签卡日期%s所在周期以%s为原因的签卡次数已超过上限%s次。
     */
    public Supplier<String> getSignCardApply() {
        return signCardApply;
    }
}
