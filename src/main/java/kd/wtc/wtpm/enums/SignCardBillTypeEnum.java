/*
 * Pairs each supplement bill type with the app number, entity id and field name used for its
 * permission check, plus a flag that says whether that check applies. The values are fixed per
 * constant and are read only through getters.
 */
package kd.wtc.wtpm.enums;

/**
 * 补签卡单据类型，及其权限校验所用的应用、实体和权限字段
 */
public enum SignCardBillTypeEnum {

    /**
     * 自助补签单
     */
    SELF_BILL("wtpm", "wtpm_supsignself", "attfile", true),
    /**
     * 为他人补签单
     */
    OTHER_BILL("wtpm", "wtpm_supsignpc", "attfile", true),
    /**
     * 批量补签单，人员范围按所选组织和人员确定，不逐个校验档案权限
     */
    SUPSIGN_BATCHBILL("wtpm", "wtpm_supsignbatch", "attfile", false),
    /**
     * 批量签卡申请，同批量补签单，不逐个校验档案权限
     */
    SIGNCARD_BILL("wtpm", "wtpm_signcardapply", "attfile", false);

    /**
     * All four constants share the app number "wtpm" and the field "attfile". Only the entity id
     * and the checkPerm flag differ.
     */
    private final String permAppNumber;
    private final String permEntityId;
    private final String permPropKey;
    private final boolean checkPerm;

    SignCardBillTypeEnum(String permAppNumber, String permEntityId, String permPropKey, boolean checkPerm) {
        this.permAppNumber = permAppNumber;
        this.permEntityId = permEntityId;
        this.permPropKey = permPropKey;
        this.checkPerm = checkPerm;
    }

    public String getPermAppNumber() {
        return permAppNumber;
    }

    public String getPermEntityId() {
        return permEntityId;
    }

    public String getPermPropKey() {
        return permPropKey;
    }

    public boolean isCheckPerm() {
        return checkPerm;
    }
}
