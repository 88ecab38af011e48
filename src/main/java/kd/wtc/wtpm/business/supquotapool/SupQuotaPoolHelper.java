/*
 * Reads, saves and deletes supplementary-sign quota pool records of the wtpm_supquotapool entity,
 * working in batches through one shared HRBaseServiceHelper. Lookups return valid pools keyed by
 * their sign. genEmptyPoolDy hands out a blank record that callers fill and later pass to
 * updateSupQuotaPool. invalidByAttFileIdAndDateBatch deletes the valid pools whose time scope
 * covers given dates for each attendance file. All methods are static and keep no state beyond the
 * helper.
 */
package kd.wtc.wtpm.business.supquotapool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;

public class SupQuotaPoolHelper {

    private SupQuotaPoolHelper() {
    }

    /**
     * Every query, update and delete in this class goes through this single helper bound to the
     * quota pool entity.
     */
    private static final HRBaseServiceHelper POOL_HELPER = new HRBaseServiceHelper("wtpm_supquotapool");

    /**
     * 配额池标识查询
     * @param signSet 标识
     */
    public static Map<String, DynamicObject> queryBySigns(Set<String> signSet){
        // Only valid pools are returned, so a sign whose pools are all invalid is simply absent
        // from the result map.
        QFilter qFilter = new QFilter("sign", "in", signSet);
        qFilter.and("isvalid", "=", Boolean.TRUE);
        DynamicObject[] dynamicObjects = POOL_HELPER.loadDynamicObjectArray(qFilter.toArray());
        // Returns a fresh empty map rather than null, so callers can test membership without a
        // null check.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return new HashMap<>(0);
        }
        // When two valid pools share a sign, the merge function keeps the first one loaded and
        // drops the rest.
        return Arrays.stream(dynamicObjects).collect(Collectors.toMap(item -> item.getString("sign"), Function.identity(), (o1, o2) -> o1));
    }

    /**
     * 生成空的对象
     * @return 空配额池
     */
    public  static DynamicObject genEmptyPoolDy(){
        return POOL_HELPER.generateEmptyDynamicObject();
    }

    /**
     * 批量保存配额池
     * @param needSavePoolList 需要保存的集合
     */
    public static void updateSupQuotaPool(Collection<DynamicObject> needSavePoolList){
        // An empty collection returns before any database call is made.
        if (CollectionUtils.isEmpty(needSavePoolList)) {
            return;
        }
       POOL_HELPER.update(needSavePoolList.toArray(new DynamicObject[0]));
    }

    /**
     * 批量作废时间范围
     * @param attFileBoIdList 人员列表
     * @param signDateMap 日期集合
     * @param excludePoolIdSet 排除配额池 不需要作废
     * @param reasonIdMap 补签原因
     */
    public static void invalidByAttFileIdAndDateBatch(List<Long> attFileBoIdList, Map<Long, Set<Date>> signDateMap, Set<Long> excludePoolIdSet, Map<Long, Set<Long>> reasonIdMap){
        // 查询所有
        QFilter qFilter = new QFilter("attfile", "in", attFileBoIdList);
        // Pools listed in excludePoolIdSet are filtered out in the query itself, so they can never
        // reach the delete below.
        qFilter.and("id", "not in", excludePoolIdSet);
        qFilter.and("isvalid", "=", Boolean.TRUE);
        // Only the fields needed for the date and reason checks are loaded, together with the
        // attendance file used for grouping.
        String queryField=WTCStringUtils.joinOnComma("timescopebegin", "timescopeend", "isvalid", "reason", "attfile");
        DynamicObject[] poolsArr = POOL_HELPER.query(queryField,qFilter.toArray());
        if(poolsArr == null || poolsArr.length == 0){
            return;
        }
        List<DynamicObject> deletePoolList = new ArrayList<>(poolsArr.length);
        // Groups the loaded pools by attendance file, so each file's sign dates are compared only
        // against that file's own pools.
        Map<Long, List<DynamicObject>> poolMap = Arrays.stream(poolsArr).collect(Collectors.groupingBy(item -> WTCDynamicObjectUtils.getBaseDataId(item, "attfile")));
        for (Map.Entry<Long, List<DynamicObject>> entry: poolMap.entrySet()) {
            Long attFileBoId = entry.getKey();
            Set<Date> signDateSet = signDateMap.get(attFileBoId);
            if(WTCCollections.isEmpty(signDateSet)){
                continue;
            }
            Set<Long> reasonIds = reasonIdMap.get(attFileBoId);
            // With no reasons given, the set stays empty, so only pools without a reason can match
            // below.
            if (WTCCollections.isEmpty(reasonIds)) {
                // 仅使用补签池
                reasonIds = WTCCollections.modifiableEmptySet();
            }
            List<DynamicObject> pools = entry.getValue();
            for (Date date: signDateSet) {
                for (DynamicObject poolDy:pools) {
                    // A pool covers the date when timescopebegin <= date <= timescopeend, with
                    // both ends inclusive; any other pool is skipped for this date.
                    if(poolDy.getDate("timescopebegin").compareTo(date) > 0
                            || poolDy.getDate("timescopeend").compareTo(date) < 0) {
                        continue;
                    }
                    long reasonId = WTCDynamicObjectUtils.getBaseDataId(poolDy, "reason");
                    // A pool is selected when its reason is one of the file's reason ids, or when
                    // it has no reason at all (id 0).
                    if (reasonId != 0L && reasonIds.contains(reasonId)) {
                        deletePoolList.add(poolDy);
                    }

                    // 无补签原因的
                    if (reasonId == 0L) {
                        deletePoolList.add(poolDy);
                    }
                }
            }
        }
        if(!CollectionUtils.isEmpty(deletePoolList)){
            // A pool spanning several sign dates is added once per date. For example, a pool for
            // the 1st to the 31st with dates {3rd, 10th} is added twice, so ids are made distinct
            // before the delete.
            POOL_HELPER.delete(deletePoolList.stream().map(item -> WTCDynamicObjectUtils.getBaseDataId(item, "id")).distinct().toArray());
        }
    }
}
