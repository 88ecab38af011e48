/*
 * Maps each card-match status to the lowercase string code that getCode returns.
 */
package kd.wtc.wtpm.enums;

/**
 * 考勤档案的取卡匹配状态，编码与任务明细状态一致：成功、失败、不计算
 */
public enum MatchStatusEnum {

    SUCCESS("success"),
    FAIL("fail"),
    NOT_ACCOUNT("notaccount");

    private final String code;

    MatchStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
