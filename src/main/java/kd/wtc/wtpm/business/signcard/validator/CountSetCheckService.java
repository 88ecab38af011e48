/*
 * Counts each pending item's use of the supplementary-sign quota set by the count set of its rule
 * (wtp_countset, ids collected by RuleCheckService): per limitation range (week, month, quarter,
 * year, or the attendance period kept by AttPeriodCheckService) at most limitcount signs, and per
 * reason at most the limitcount of the reason's row in reasonentry; 0 sets no limit. The use
 * already made is read from the store by the count type of the bill parameters: sign cards ("2"),
 * once and multi cards ("1"), or else the approved bills. As a check (the handler's services) the
 * items of this batch are counted on top, in order, and an item past a limit fails. As the quota
 * pool calculation (AdCheckService, whose bills are already stored) the use is recounted from the
 * store into the pools of the items' ranges (wtpm_supquotapool, one per file, range and reason, 0
 * for all reasons: usedcount of limitcount); items fail there only with countSetCheck.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.proxy.Joiner;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.business.signcard.supplyapply.service.LimitationRangeService;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolHelper;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolService;
import kd.wtc.wtpm.enums.SupSignCheckErrorMsgEnum;
import kd.wtc.wtpm.enums.TimeRangeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;
import kd.wtc.wtpm.vo.suppleapply.SupSignCount;

/**
 * 次数段校验
 */
public class CountSetCheckService extends AbstractSupSignCheckService implements SupQuotaPoolService {

    /**
     * 计入已用次数的补签单状态：已审核
     */
    private static final List<String> USED_BILL_STATUS = Collections.singletonList("C");

    /**
     * 每人一把配额池锁
     */
    private static final Map<String, Object> POOL_LOCKS = new ConcurrentHashMap<>(16);

    /**
     * One failing item makes every later check call on this instance return false.
     */
    private boolean checkResult = true;

    /**
     * 是否校验次数上限，不校验时只计数
     */
    private final boolean countSetCheck;

    /**
     * 是否计算配额池
     */
    private final boolean calcQuotaPool;

    /**
     * 配额池，按标识
     */
    private final Map<String, DynamicObject> poolMap = new LinkedHashMap<>(16);

    /**
     * Count sets by id, filled in init. The map stays empty when init found no items or no count
     * set ids, and check then skips every item.
     */
    private Map<Long, DynamicObject> countSetMap = new HashMap<>(0);

    /**
     * 已用次数，按考勤档案boid分组
     */
    private Map<Long, List<SupSignCount>> usedCountMap = new HashMap<>(0);

    /**
     * Check mode: limits are enforced, the batch's own items are added to the stored use, and no
     * quota pool is touched.
     */
    public CountSetCheckService(AdCheckContext ctx) {
        super(ctx);
        this.countSetCheck = true;
        this.calcQuotaPool = false;
    }

    /**
     * Quota pool mode: use comes only from the store, and pools are recalculated in check.
     * countSetCheck decides whether an item over a limit fails.
     */
    public CountSetCheckService(AdCheckContext ctx, boolean countSetCheck) {
        super(ctx);
        this.countSetCheck = countSetCheck;
        this.calcQuotaPool = true;
    }

    @Override
    public void init() {
        // Runs once per instance: a list already in place means init has run.
        if (remainAdCheckVoList != null) {
            return;
        }
        getRemainAdCheckVoList();
        if (CollectionUtils.isEmpty(remainAdCheckVoList) || CollectionUtils.isEmpty(ctx.getCountSetIdSet())) {
            return;
        }
        // A duplicate id keeps the first count set.
        countSetMap = Arrays.stream(SupSignHelper.queryCountSet(ctx.getCountSetIdSet()))
                .collect(Collectors.toMap(item -> item.getLong("id"), Function.identity(), (o1, o2) -> o1));
        // 所有限制周期的最早开始、最晚结束日期
        Date beginDate = null;
        Date endDate = null;
        // One store read covers the widest span of all items' ranges. For example, two adjacent
        // month ranges are read as one span, from the first start to the second end.
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            Tuple<Date, Date> timeScope = getTimeScope(adCheckVo);
            if (timeScope.item1 != null) {
                beginDate = WTCDateUtils.getMinDate(new Date[]{beginDate, timeScope.item1});
                endDate = WTCDateUtils.getMaxDate(new Date[]{endDate, timeScope.item2});
            }
        }
        // When no item has a range, nothing is read and all stored counts stay 0.
        if (beginDate != null) {
            usedCountMap = queryUsedCount(new Tuple<>(beginDate, endDate));
        }
    }

    private Map<Long, List<SupSignCount>> queryUsedCount(Tuple<Date, Date> dateRange) {
        String supCountCalType = SystemParamQueryUtil.getBillSystemParam().getSupCountCalType();
        // Count type 1 or 2 reads bill counts by files and employees with that type passed on. Any
        // other value reads the approved list rows of the files.
        if ("1".equals(supCountCalType) || "2".equals(supCountCalType)) {
            return SupSignHelper.queryUsedBillCount(dateRange, Sets.newHashSet(attFileBoIdList), Sets.newHashSet(employeeIdList),
                    supCountCalType);
        }
        return SupSignHelper.querySupSignList(dateRange, attFileBoIdList, USED_BILL_STATUS);
    }

    private DynamicObject getCountSet(AdCheckVo adCheckVo) {
        // The item's rule names the count set. A rule without one, or a set not loaded in init,
        // gives null.
        return countSetMap.get(SignCardCommonService.getObjectId(adCheckVo.getAdRuleDy(), "countset"));
    }

    /**
     * 校验项归属日期所在的限制周期，取不到时为(null, null)
     */
    private Tuple<Date, Date> getTimeScope(AdCheckVo adCheckVo) {
        DynamicObject countSet = getCountSet(adCheckVo);
        if (countSet == null) {
            return new Tuple<>(null, null);
        }
        String timeRange = countSet.getString("timerange");
        // A period range uses the attPeriod kept on the item, and both init and check read it.
        // AttPeriodCheckService with keepPeriod must therefore run before init, or the item has no
        // range.
        if (TimeRangeEnum.PERIOD.getCode().equals(timeRange)) {
            DynamicObject period = adCheckVo.getAttPeriod();
            return period == null ? new Tuple<>(null, null) : new Tuple<>(period.getDate("startdate"), period.getDate("enddate"));
        }
        // Other range types are taken around the shift-belong date.
        return LimitationRangeService.getTimeScope(timeRange, adCheckVo.getShiftBelongDate());
    }

    @Override
    public boolean check() {
        if (CollectionUtils.isEmpty(remainAdCheckVoList)) {
            return true;
        }
        // Items are grouped by file BO id, so each item's batch count sees only its own file.
        Map<Long, List<AdCheckVo>> attFileVoMap = remainAdCheckVoList.stream().collect(Collectors.groupingBy(AdCheckVo::getAttFileId));
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            DynamicObject countSet = getCountSet(adCheckVo);
            Tuple<Date, Date> timeScope = getTimeScope(adCheckVo);
            // Items with no count set or no range keep both count flags unset.
            if (countSet == null || timeScope.item1 == null) {
                continue;
            }
            List<AdCheckVo> attFileVoList = attFileVoMap.get(adCheckVo.getAttFileId());
            int limitCount = countSet.getInt("limitcount");
            // In check mode with limitcount 3, 2 stored uses and no earlier batch item give 2 + 0
            // + 1 = 3, which passes. One earlier counted item gives 4 > 3, which fails. A
            // limitcount of 0 never fails.
            if (countSetCheck && limitCount > 0 && getUsedCount(adCheckVo, timeScope, 0L, attFileVoList) > limitCount) {
                setErrorMsg(adCheckVo, SupSignCheckErrorMsgEnum.CountSetCheck, date2Str(adCheckVo.getSignDate()), limitCount);
                checkResult = false;
                // An item over the overall limit skips the reason check and keeps countChecked
                // false.
                continue;
            }
            // Set even when countSetCheck is false or the limit is 0, that is, whenever the item
            // has a count set and a range.
            adCheckVo.setCountChecked(true);
            long reasonId = getReasonId(adCheckVo);
            DynamicObject reasonLimit = getReasonLimit(countSet, reasonId);
            // No reason, or a reason without its own row, means no reason limit.
            int reasonLimitCount = reasonLimit == null ? 0 : reasonLimit.getInt("limitcount");
            // Same count as the overall one, but only uses with this reason. With a reason limit
            // of 1 and 1 stored use of that reason, check mode gives 1 + 0 + 1 = 2 > 1.
            if (countSetCheck && reasonLimitCount > 0 && getUsedCount(adCheckVo, timeScope, reasonId, attFileVoList) > reasonLimitCount) {
                setErrorMsg(adCheckVo, SupSignCheckErrorMsgEnum.CountSetReasonCheck, date2Str(adCheckVo.getSignDate()),
                        adCheckVo.getReason().getString("name"), reasonLimitCount);
                checkResult = false;
                continue;
            }
            adCheckVo.setCountReasonChecked(true);
        }
        // Pools are built and recounted after every item has been checked, failed ones included.
        if (calcQuotaPool) {
            getOrInitSupQuotaPool(remainAdCheckVoList, null);
            saveOrUpdateSupQuotaPoolBatch(attFileBoIdList, remainAdCheckVoList, null);
        }
        return checkResult;
    }

    private static long getReasonId(AdCheckVo adCheckVo) {
        // 0 stands for no reason, which the counters read as all reasons.
        return adCheckVo.getReason() == null ? 0L : adCheckVo.getReason().getLong("id");
    }

    /**
     * 次数设置中该原因的次数行，原因为0或未设置时为null
     */
    private static DynamicObject getReasonLimit(DynamicObject countSet, long reasonId) {
        // A reason id of 0 matches no row; if several rows have the same reason, the first wins.
        return countSet.getDynamicObjectCollection("reasonentry").stream()
                .filter(item -> reasonId != 0L && SignCardCommonService.getObjectId(item, "reason") == reasonId)
                .findFirst().orElse(null);
    }

    /**
     * 限制周期内已用的次数（原因为0时不分原因），校验时再加上本批次已计数的和本条
     */
    private int getUsedCount(AdCheckVo adCheckVo, Tuple<Date, Date> timeScope, long reasonId, List<AdCheckVo> attFileVoList) {
        int usedCount = getStoredUsedCount(adCheckVo.getAttFileId(), timeScope, reasonId);
        if (!calcQuotaPool) {
            // Adds the batch items of the same file already counted in this range, plus 1 for this
            // item. Quota pool mode skips both because its bills are already in the store.
            usedCount += SignCardCommonService.getBatchCheckedApplyCount(attFileVoList, timeScope.item1, timeScope.item2, reasonId) + 1;
        }
        return usedCount;
    }

    private int getStoredUsedCount(long attFileBoId, Tuple<Date, Date> timeScope, long reasonId) {
        // Sums the counts of the file's stored uses whose sign date falls in the range, for one
        // reason, or for all reasons when reasonId is 0. A file with no stored uses gives 0.
        return usedCountMap.getOrDefault(attFileBoId, Collections.emptyList()).stream()
                .filter(count -> (reasonId == 0L || count.getApplyReason() == reasonId)
                        && WTCDateUtils.betweenDay(count.getSignDate(), timeScope.item1, timeScope.item2))
                .mapToInt(SupSignCount::getCount).sum();
    }

    @Override
    public String getLockKey(long attFileBoid) {
        // One lock key per file; for example, file BO id 1001 gives wtpm_supquotapool_1001.
        return Joiner.on('_').join("wtpm_supquotapool", attFileBoid);
    }

    /**
     * 取出或新建校验项所在限制周期的配额池：每项一个不分原因的池，原因设了次数时再加该原因的池
     */
    @Override
    public void getOrInitSupQuotaPool(List<AdCheckVo> dataEntities, String isHandleSmallFlex) {
        Map<String, DynamicObject> newPoolMap = new LinkedHashMap<>(dataEntities.size());
        for (AdCheckVo adCheckVo : dataEntities) {
            DynamicObject countSet = getCountSet(adCheckVo);
            Tuple<Date, Date> timeScope = getTimeScope(adCheckVo);
            if (countSet == null || timeScope.item1 == null) {
                continue;
            }
            // Every item with a count set and a range gets the all-reasons pool, even when
            // limitcount is 0. putIfAbsent lets items of the same file, range and reason share one
            // pool.
            newPoolMap.putIfAbsent(getPoolSign(adCheckVo.getAttFileId(), timeScope, 0L),
                    genPool(adCheckVo.getAttFileId(), timeScope, 0L, countSet.getInt("limitcount")));
            long reasonId = getReasonId(adCheckVo);
            DynamicObject reasonLimit = getReasonLimit(countSet, reasonId);
            if (reasonLimit != null) {
                newPoolMap.putIfAbsent(getPoolSign(adCheckVo.getAttFileId(), timeScope, reasonId),
                        genPool(adCheckVo.getAttFileId(), timeScope, reasonId, reasonLimit.getInt("limitcount")));
            }
        }
        // A pool already stored under the same sign is reused, so a rerun updates it instead of
        // adding another. Only signs not found use the new pool.
        Map<String, DynamicObject> existPoolMap = SupQuotaPoolHelper.queryBySigns(newPoolMap.keySet());
        newPoolMap.forEach((sign, newPool) -> {
            DynamicObject pool = existPoolMap.getOrDefault(sign, newPool);
            // The limit always comes from the current count set, also on a stored pool.
            pool.set("limitcount", newPool.getInt("limitcount"));
            // poolMap keeps pools from every call on this instance, and a sign seen again replaces
            // the earlier pool.
            poolMap.put(sign, pool);
        });
    }

    private static String getPoolSign(long attFileBoId, Tuple<Date, Date> timeScope, long reasonId) {
        // The sign joins the file BO id, the range start and end as yyyyMMdd, and the reason id
        // with underscores, so equal inputs always give equal signs.
        return Joiner.on('_').join(attFileBoId, WTCDateUtils.date2Str(timeScope.item1, "yyyyMMdd"),
                WTCDateUtils.date2Str(timeScope.item2, "yyyyMMdd"), reasonId);
    }

    private static DynamicObject genPool(long attFileBoId, Tuple<Date, Date> timeScope, long reasonId, int limitCount) {
        DynamicObject pool = SupQuotaPoolHelper.genEmptyPoolDy();
        pool.set("sign", getPoolSign(attFileBoId, timeScope, reasonId));
        pool.set("attfile", attFileBoId);
        pool.set("timescopebegin", timeScope.item1);
        pool.set("timescopeend", timeScope.item2);
        pool.set("reason", reasonId);
        pool.set("isvalid", Boolean.TRUE);
        pool.set("limitcount", limitCount);
        return pool;
    }

    /**
     * 重算这些人员配额池的已用次数并保存，同时删除这些人员在校验项日期上被取代的旧配额池
     */
    @Override
    public void saveOrUpdateSupQuotaPoolBatch(List<Long> attFileBoIdList, List<AdCheckVo> dataEntities, String ignoreMatchedPool) {
        // The items' shift-belong dates and reason ids, per file BO id, are passed on for retiring
        // old pools.
        Map<Long, Set<Date>> signDateMap = new HashMap<>(attFileBoIdList.size());
        Map<Long, Set<Long>> reasonIdMap = new HashMap<>(attFileBoIdList.size());
        for (AdCheckVo adCheckVo : dataEntities) {
            signDateMap.computeIfAbsent(adCheckVo.getAttFileId(), key -> Sets.newHashSetWithExpectedSize(4)).add(adCheckVo.getShiftBelongDate());
            reasonIdMap.computeIfAbsent(adCheckVo.getAttFileId(), key -> Sets.newHashSetWithExpectedSize(4)).add(getReasonId(adCheckVo));
        }
        for (Long attFileBoId : attFileBoIdList) {
            // The recount and save of one file's pools run one at a time within this process. A
            // lock object stays in POOL_LOCKS once it is made.
            synchronized (POOL_LOCKS.computeIfAbsent(getLockKey(attFileBoId), key -> new Object())) {
                List<DynamicObject> pools = new ArrayList<>(4);
                for (DynamicObject pool : poolMap.values()) {
                    // Only this file's pools in poolMap are recounted.
                    if (SignCardCommonService.getObjectId(pool, "attfile") == attFileBoId) {
                        Tuple<Date, Date> timeScope = new Tuple<>(pool.getDate("timescopebegin"), pool.getDate("timescopeend"));
                        // usedcount is recounted from the stored uses instead of raised by one, so
                        // a second run gives the same value.
                        pool.set("usedcount", getStoredUsedCount(attFileBoId, timeScope, SignCardCommonService.getObjectId(pool, "reason")));
                        pools.add(pool);
                    }
                }
                SupQuotaPoolHelper.updateSupQuotaPool(pools);
                // Ids are read after updateSupQuotaPool has run. The whole signDateMap and
                // reasonIdMap go along with only this file's id.
                Set<Long> savedPoolIds = pools.stream().map(pool -> pool.getLong("id")).collect(Collectors.toSet());
                SupQuotaPoolHelper.invalidByAttFileIdAndDateBatch(Collections.singletonList(attFileBoId), signDateMap, savedPoolIds, reasonIdMap);
            }
        }
    }
}
