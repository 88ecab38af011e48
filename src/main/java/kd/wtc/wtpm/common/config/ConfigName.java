/*
 * Holds attendance configuration parameter names as constants; the private constructor blocks
 * instantiation.
 */
package kd.wtc.wtpm.common.config;

/**
 * 考勤参数名
 */
public class ConfigName {

    /**
     * 取卡匹配删除原有效卡时每批删除的条数
     */
    public static final String BATCH_DELETE_SIZE = "wtpm.cardmatch.batchDeleteSize";

    private ConfigName() {
    }
}
