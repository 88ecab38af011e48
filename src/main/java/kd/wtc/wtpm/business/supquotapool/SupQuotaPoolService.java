/*
 * Declares the quota pool operations that implementations supply: a per-person lock key, loading
 * or initialising pools for attendance check records, and batch saving of pools for given
 * attendance files.
 */
package kd.wtc.wtpm.business.supquotapool;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

public interface SupQuotaPoolService {

    /**
     * Interface fields are implicitly public static final, so every implementation shares this one
     * logger.
     */
    Log LOG = LogFactory.getLog(SupQuotaPoolService.class);

    /**
     * 获取锁服务
     * @param attFileBoid 人员信息
     * @return 锁服务key
     */
    String getLockKey(long attFileBoid);

    /**
     * 获取补签信息以及初始化配额池
     *
     * @param dataEntities 考勤检查数据
     * @param isHandleSmallFlex    是否处理小弹性
     */
    void getOrInitSupQuotaPool(List<AdCheckVo> dataEntities, String isHandleSmallFlex);

    /**
     * 修改/保存至配额池中
     * @param attFileBoIdList   修改的人员
     * @param dataEntities      考勤检查数据
     * @param ignoreMatchedPool 是否忽略初始化
     */
    void saveOrUpdateSupQuotaPoolBatch(List<Long> attFileBoIdList, List<AdCheckVo> dataEntities, String ignoreMatchedPool);

}
