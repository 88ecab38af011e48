/*
 * Turns supplementary sign data into quota-pool work. It groups attendance check records into
 * per-person date ranges and merges ranges that several people share. It rebuilds check records
 * from sign cards in a date range and passes them to AdCheckService for pool calculation. It also
 * packages bill or employee ids into AdDispatchTaskParam jobs for BillJobDispatchService, naming
 * AdUpdatePoolTask as the job class. updateAdQuotaPool fills the same start date, end date and id
 * set that updateQuotaPoolByCardMatch reads back from its parameter.
 */
package kd.wtc.wtpm.business.supquotapool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.proxy.Joiner;
import kd.wtc.wtbs.common.util.third.time.StopWatch;
import kd.wtc.wtpm.business.signcard.AdCheckService;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.job.BillJobDispatchService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;
import kd.wtc.wtpm.vo.suppleapply.AdDispatchTaskParam;
import kd.wtc.wtpm.vo.suppleapply.AdTriggerMatch;

public class SupQuotaPoolTaskService {

    private static final Log LOG = LogFactory.getLog(SupQuotaPoolTaskService.class);

    private SupQuotaPoolTaskService(){}

    /**
     * 通过日期合并可能存在的补签范围
     * @param adCheckVoList 考勤检查数据
     * @return 补签时间范围
     */
    public static List<AdTriggerMatch> getSupInfoByAdjoinDate(List<AdCheckVo> adCheckVoList){

        // Ranges are built per attendance file first, so one person's dates are never chained onto
        // another person's range.
        Map<Long, List<AdCheckVo>> attFileAdCheckVoMap = adCheckVoList.stream()
                .collect(Collectors.groupingBy(AdCheckVo::getAttFileId));

        List<AdTriggerMatch> adTriggerMatches = new ArrayList<>(adCheckVoList.size());
        for (Map.Entry<Long, List<AdCheckVo>> adCheckVoEntry : attFileAdCheckVoMap.entrySet()) {
            // Sorting by shift belong date lets a single forward pass decide, for each record,
            // whether to extend the current range or start a new one.
            adCheckVoEntry.getValue().sort(Comparator.comparing(AdCheckVo::getShiftBelongDate));
            AdTriggerMatch adTriggerMatch = null;
            for (AdCheckVo adCheckVo : adCheckVoEntry.getValue()) {
                // Each record contributes a window from the date WTCDateUtils.getBeforeDate
                // returns to the date getNextDate returns, both computed from its shift belong
                // date.
                Date shiftStartDate = WTCDateUtils.getBeforeDate(adCheckVo.getShiftBelongDate());
                Date shiftEndDate = WTCDateUtils.getNextDate(adCheckVo.getShiftBelongDate());
                if (adTriggerMatch == null) {
                    adTriggerMatch = new AdTriggerMatch();
                    adTriggerMatch.setStartDate(shiftStartDate);
                    adTriggerMatch.setEndDate(shiftEndDate);
                    adTriggerMatch.getAttFileIds().add(adCheckVo.getAttFileId());
                    adTriggerMatch.getEmployeeIds().add(adCheckVo.getEmployeeId());
                    adTriggerMatches.add(adTriggerMatch);
                    continue;
                }

                // 相差超过一天另起范围，否则延长当前范围
                long dayMillis = 24 * 60 * 60 * 1000;
                // Say the current range ends at midnight on the 3rd. A next start at midnight on
                // the 4th is a gap of exactly one day, which is not greater than dayMillis, so the
                // range is extended. A start on the 5th opens a new range.
                if (shiftStartDate.getTime() - adTriggerMatch.getEndDate().getTime() > dayMillis) {
                    adTriggerMatch = new AdTriggerMatch();
                    adTriggerMatch.setStartDate(shiftStartDate);
                    adTriggerMatch.setEndDate(shiftEndDate);
                    adTriggerMatch.getAttFileIds().add(adCheckVo.getAttFileId());
                    adTriggerMatch.getEmployeeIds().add(adCheckVo.getEmployeeId());
                    adTriggerMatches.add(adTriggerMatch);
                } else {
                    // Records are sorted, so the new end date is never earlier than the one it
                    // replaces.
                    adTriggerMatch.setEndDate(shiftEndDate);
                }
            }

        }

        // 合并
        List<AdTriggerMatch> joinAdTriggerMatches = new ArrayList<>(adTriggerMatches.size());
        // Ranges from different people that have exactly the same start and end dates are folded
        // into the first such range. That range then lists all their attendance file ids and
        // employee ids.
        for (int index = 0; index < adTriggerMatches.size(); index++) {
            AdTriggerMatch triggerMatch = adTriggerMatches.get(index);
            if (triggerMatch.isMerged()) {
                continue;
            }
            for (int nextIndex = index + 1; nextIndex < adTriggerMatches.size(); nextIndex ++) {
                AdTriggerMatch match = adTriggerMatches.get(nextIndex);
                if(match.isMerged()){
                    continue;
                }
                // Only an exact match on both dates merges two ranges; ranges that merely overlap
                // stay separate.
                if (triggerMatch.getEndDate().compareTo(match.getEndDate()) == 0
                    && triggerMatch.getStartDate().compareTo(match.getStartDate()) == 0) {
                    // 归并至合并对象
                    triggerMatch.getAttFileIds().addAll(match.getAttFileIds());
                    triggerMatch.getEmployeeIds().addAll(match.getEmployeeIds());
                    match.setMerged(true);
                }
            }
            // 已经合并过的不在计算
            triggerMatch.setMerged(true);
            // Each range that survives is marked as merged and appended once; later ranges folded
            // into it were flagged and are skipped by both loops.
            joinAdTriggerMatches.add(triggerMatch);
        }
        return joinAdTriggerMatches;
    }

    /**
     * 补签卡匹配修改配额池
     * @param params 参数
     */
    public static void updateQuotaPoolByCardMatch(AdDispatchTaskParam params){
        LOG.info("SupQuotaPoolTaskService.updateQuotaPoolByMatch begin");
        StopWatch stopWatch = StopWatch.createStarted();
        Date startDate = params.getStartDate();
        Date endDate = params.getEndDate();
        Set<Long> employeeIds = params.getDataIds();
        // The parameter's data ids are used as employee ids to query sign cards between the start
        // and end dates.
        DynamicObject[] signCards = SupSignHelper.querySignCardByEmployeeIds(startDate, endDate, employeeIds);
        List<AdCheckVo> allAdCheckVoList = new ArrayList<>(signCards.length);
        Set<String> repeatKeySet = Sets.newHashSetWithExpectedSize(signCards.length);
        for (DynamicObject signCard : signCards) {
            DynamicObject attFile = signCard.getDynamicObject("attfilebo");
            if (attFile == null) {
                continue;
            }
            // 判断是否已经处理过
            Date signPoint = WTCDateUtils.getZeroDate(signCard.getDate("signpoint"));

            // 比对人员 + 日期 + 补签原因
            DynamicObject reasonDy = signCard.getDynamicObject("applyreason");
            // The key combines the attendance file, the sign day at midnight and the reason.
            // Several cards for the same person, day and reason therefore produce one check
            // record.
            String repeatKey = getJoinRepeatKey(attFile, reasonDy, signPoint);
            // A failed add means the key was already seen, so this card is skipped.
            if (!repeatKeySet.add(repeatKey)) {
                continue;
            }

            DynamicObject employeeDy = signCard.getDynamicObject("employee");
            if (employeeDy == null) {
                continue;
            }
            AdCheckVo adCheckVo = new AdCheckVo();
            adCheckVo.setEmployeeId(employeeDy.getLong("id"));
            adCheckVo.setEmployeeName(employeeDy.getString("name"));
            long attFileBoId = attFile.getLong("boid");
            adCheckVo.setAttFileId(attFileBoId);
            adCheckVo.setAttFile(attFile);
            adCheckVo.setSignDate(signPoint);
            // The shift belong date is derived from the midnight sign date and the card's point
            // tag.
            adCheckVo.setShiftBelongDate(SignCardCommonService.getShiftBelongDate(adCheckVo.getSignDate(), signCard.getString("pointtag")));
            adCheckVo.setReason(reasonDy);
            adCheckVo.setSupSignInfoId(signCard.getLong("id"));
            allAdCheckVoList.add(adCheckVo);
        }
        if (!CollectionUtils.isEmpty(allAdCheckVoList)) {
            // The rebuilt records are handed on with the card_match operation and the batch bill
            // type; nothing is passed when no card produced a record.
            AdCheckService.initCalcAdCheckVoQuotaPool(allAdCheckVoList, "card_match", SignCardBillTypeEnum.SUPSIGN_BATCHBILL);
            LOG.info("SupQuotaPoolTaskService.updateQuotaPoolByMatch allAdCheckVoList size:{}", allAdCheckVoList.size());
        }
        stopWatch.stop();
        LOG.info("SupQuotaPoolTaskService.updateQuotaPoolByMatch end use time:{}", stopWatch.getTime());
    }

    private static String getJoinRepeatKey(DynamicObject attFile, DynamicObject reasonDy,Date signPoint){
        // A missing reason becomes 0. For example, file id 10, sign time 1000 ms and no reason
        // give the key "10_1000_0".
        long attFileId = attFile == null ? 0L : attFile.getLong("id");
        long reasonId = reasonDy == null ? 0L : reasonDy.getLong("id");
        return Joiner.on('_').join(attFileId, signPoint.getTime(), reasonId);
    }

    /**
     * 分发后台任务
     * @param dataEntities 单据数据
     * @param opKey 操作类型
     * @param billType 补签单据类型
     * @param isSync 是否同步
     */
    public static void dispatchUpdateQuotaPoolTask(DynamicObject[] dataEntities, String opKey, SignCardBillTypeEnum billType, boolean isSync){
        // This overload always asks for sign cards to be generated.
        dispatchUpdateQuotaPoolTask(dataEntities, opKey, billType, isSync, true);
    }

    /**
     * 分发并配置初始化
     * @param dataEntities 单据数据
     * @param opKey 操作类型
     * @param billType 补签单据类型
     * @param isSync 是否同步
     * @param needGenSignCard 是否直接转生成补签卡
     */
    public static void dispatchUpdateQuotaPoolTask(DynamicObject[] dataEntities, String opKey, SignCardBillTypeEnum billType, boolean isSync, boolean needGenSignCard){
        // Only bill ids travel in the job parameter unless the run is synchronous.
        List<Long> billIdList = Arrays.stream(dataEntities).map(item -> item.getLong("id")).collect(Collectors.toList());
        AdDispatchTaskParam param = new AdDispatchTaskParam();
        param.setClassName("kd.wtc.wtpm.business.signcard.job.AdUpdatePoolTask");
        param.setBillType(billType);
        param.setOpType(opKey);
        param.setDataIds(Sets.newHashSet(billIdList));
        param.setSync(isSync);
        param.setNeedGenSignCard(needGenSignCard);
        // The loaded bills are attached only for synchronous runs; asynchronous runs carry just
        // the id set.
        if (isSync) {
            param.setBillDys(dataEntities);
        }
        BillJobDispatchService.dispatchBillTask(param);
    }

    /**
     * 补签卡匹配更新配额池，下发后台任务
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @param employeeIds 人员集合
     * @param isSync 是否同步
     */
    public static void updateAdQuotaPool(Date startDate, Date endDate,Set<Long> employeeIds,boolean isSync){
        LOG.info("SupQuotaPoolTaskService.updateAdQuotaPool signCardIds size :{}",  employeeIds.size());
        // This setting is read before any work is done; when it is on, no job is dispatched at
        // all.
        boolean calcCountBySignCard = SignCardBatchService.isCalcCountBySignCard();
        if(!CollectionUtils.isEmpty(employeeIds) && !calcCountBySignCard){
            // 不按补签卡计算次数时才更新配额池
            // 下发后台任务
            AdDispatchTaskParam adDispatchTaskParam = new AdDispatchTaskParam();
            adDispatchTaskParam.setDataIds(employeeIds);
            adDispatchTaskParam.setStartDate(startDate);
            adDispatchTaskParam.setEndDate(endDate);
            adDispatchTaskParam.setOpType("card_match");
            adDispatchTaskParam.setClassName("kd.wtc.wtpm.business.signcard.job.AdUpdatePoolTask");
            // The boolean passed in is stored as the job's sync flag unchanged.
            adDispatchTaskParam.setSync(isSync);
            BillJobDispatchService.dispatchBillTask(adDispatchTaskParam);
        }
    }
}
