package kd.wtc.wtpm.constants.sign;

/**
 * 取卡匹配常量
 */
public interface CardMatchConstants {

    /**
     * 签卡来源：系统自动生成（入离职自动补卡），签卡来源基础资料id
     */
    Long SOURCE_AUTO_ID = 1050L;
}
