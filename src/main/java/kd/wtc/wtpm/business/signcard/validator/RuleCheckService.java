/*
 * Runs the supplementary-sign rule check for each pending check VO. init resolves the rule version
 * valid on the VO's shift-belong date, either from the rule engine or from the rule history loaded
 * for the whole bill date range. When needed, it also loads exception records and the
 * exception-processing versions linked to them. check then walks the VOs and records failures into
 * the shared checkResult flag. init also stores the referenced time-set and count-set ids in the
 * shared AdCheckContext, which the later services in the handler's lists read.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.web.applybill.ruleengine.IPlanRuleEngineService;
import kd.wtc.wtbs.business.web.applybill.ruleengine.PlanRuleEngineService;
import kd.wtc.wtbs.common.bill.ExRecordQuery;
import kd.wtc.wtbs.common.enums.bill.PlanSceneEnum;
import kd.wtc.wtbs.common.model.bill.PlanRuleEngineInParam;
import kd.wtc.wtbs.common.model.bill.PlanRuleEngineOutParam;
import kd.wtc.wtbs.common.predata.wtbd.PreDataBillType;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHisHelper;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.enums.SupSignCheckErrorMsgEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * <p>
 * 补签规则校验
 * </p>
 */
public class RuleCheckService extends AbstractSupSignCheckService {

    /**
     * Leaves needQueryEx at true, so exception records are loaded and the "only supplement
     * specified exceptions" restriction is enforced.
     */
    public RuleCheckService(AdCheckContext ctx) {
        super(ctx);
    }

    /**
     * Passing false for needQueryEx skips both the exception query in init and the onlyexsupple
     * check in checkRule.
     */
    public RuleCheckService(AdCheckContext ctx, boolean needQueryEx) {
        super(ctx);
        this.needQueryEx = needQueryEx;
    }

    /**
     * 是否查询例外
     */
    private boolean needQueryEx = true;
    /**
     * 校验结果
     */
    private boolean checkResult = true;
    /**
     * 排班规则引擎
     */
    private IPlanRuleEngineService planRuleEngineService = PlanRuleEngineService.getInstance();

    /**
     * 例外记录，按考勤档案分组
     */
    private Map<Long, List<DynamicObject>> exRecordGroupByAttFileMap = new NullableConcurrentHashMap(16);

    /**
     * 例外处理版本，按boid分组
     */
    private Map<Long, List<DynamicObject>> exProcessMap = new NullableConcurrentHashMap(16);

    /**
     * The most exception names listed in the "no allowed exception" message; any further names are
     * replaced by a trailing "...".
     */
    private final static int EXNAMESHOWLENGTH = 10;

    @Override
    public void init() {

        // A non-null list means init already ran for this instance, so repeated calls do nothing.
        if (remainAdCheckVoList != null) {
            return;
        }

        // 获取剩余待校验的补签 VO
        getRemainAdCheckVoList();
        // getRemainAdCheckVoList is called before this read of remainAdCheckVoList; with nothing
        // left to check, no rules are loaded and the context id sets are left untouched.
        if (CollectionUtils.isEmpty(remainAdCheckVoList)) {
            return;
        }

        // 获取补签规则历史版本list
        Map<Long, List<DynamicObject>> ruleHisMap = SupSignHisHelper
                .querySuppleRuleHis(ctx.getRuleIdSet(), ctx.getBillMaxDateRange().item1, ctx.getBillMaxDateRange().item2);


        // All rule-engine requests are sent in one batch before the loop, so matchRule only looks
        // results up in outParamList.
        List<PlanRuleEngineOutParam> outParamList = requestRuleEngine(remainAdCheckVoList);

        List<DynamicObject> adRuleList = new ArrayList(remainAdCheckVoList.size());

        // 例外队列
        List<ExRecordQuery> exRecordQueryList = new ArrayList(remainAdCheckVoList.size());

        // A VO whose rule cannot be resolved keeps no adRuleDy, adds no exception query, and is
        // later reported by checkRule with the RuleCheck error.
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {

            DynamicObject planDy = adCheckVo.getAdPlanDy();

            List<DynamicObject> ruleList = matchRule(planDy, ruleHisMap, outParamList, adCheckVo);
            if (CollectionUtils.isEmpty(ruleList)) {
                continue;
            }

            // The shift-belong date, not the sign date, chooses the rule version and the exception
            // day.
            Date shiftBelongDate = adCheckVo.getShiftBelongDate();
            // 取当前日期有效版本
            DynamicObject ruleDy = getDyDate(ruleList, shiftBelongDate, true);
            if (ruleDy != null) {
                adCheckVo.setAdRuleDy(ruleDy);
                adRuleList.add(ruleDy);
                exRecordQueryList.add(new ExRecordQuery(adCheckVo.getEmployeeId(), shiftBelongDate));
            }
        }

        // Exceptions are fetched only for VOs that resolved a rule, and only when needQueryEx is
        // set; otherwise both exception maps stay empty.
        if (!CollectionUtils.isEmpty(exRecordQueryList) && needQueryEx) {

            // 查询当前规则涉及的例外
            exRecordGroupByAttFileMap = SignCardBatchService.getExRecordByAttPersonAndDate(exRecordQueryList);

            // 获取例外处理
            queryExProcess();
        }

        Set<Long> timeSetIdSet = Sets.newHashSetWithExpectedSize(adRuleList.size());
        Set<Long> countSetIdSet = Sets.newHashSetWithExpectedSize(adRuleList.size());

        // An id of 0 means the rule has no time set or count set and is not collected. These sets
        // are placed in ctx for TimeSetCheckService and CountSetCheckService, which run after this
        // service in the handler lists.
        for (DynamicObject ruleDy : adRuleList) {
            // 时间集
            long timeSetId = SignCardCommonService.getObjectId(ruleDy, "timeset");
            if (timeSetId != 0) {
                timeSetIdSet.add(timeSetId);
            }
            long countSetId = SignCardCommonService.getObjectId(ruleDy, "countset");
            if (countSetId != 0) {
                countSetIdSet.add(countSetId);
            }
        }

        // 放入上下文中
        ctx.setTimeSetIdSet(timeSetIdSet);
        ctx.setCountSetIdSet(countSetIdSet);
    }


    @Override
    public boolean check() {

        // An empty list passes; nothing was loaded for it in init.
        if (CollectionUtils.isEmpty(remainAdCheckVoList)) {
            LOG.info("AbstractSupSignCheckService RuleCheckService remainAdCheckVoList isEmpty");
            return true;
        }

        // Every VO is checked even after an earlier failure, so each one gets its own error
        // message; checkResult never returns to true once set false.
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {

            checkRule(adCheckVo);
        }
        LOG.info("AbstractSupSignCheckService RuleCheckService checkResult:{}", checkResult);
        return checkResult;
    }


    private void checkRule(AdCheckVo adCheckVo) {

        DynamicObject adRuleDy = adCheckVo.getAdRuleDy();

        // 规则必须查询出来
        if (adRuleDy == null) {
            // 取不到补签规则
            setErrorMsg(adCheckVo, SupSignCheckErrorMsgEnum.RuleCheck, date2Str(adCheckVo.getSignDate()));
            checkResult = false;
        } else {

            // 当前规则只允许补签指定例外
            boolean onlyExSupple = adRuleDy.getBoolean("onlyexsupple");
            // Without needQueryEx no exception data was loaded, so the exception restriction is
            // skipped rather than failing every VO.
            if (onlyExSupple && needQueryEx) {
                checkRuleSetEx(adCheckVo);
            }
        }
    }

    private void checkRuleSetEx(AdCheckVo adCheckVo) {

        // The rule's extypeentry rows give the allowed exception types, whether each is governed
        // by exception processing, and the names for the error text.
        DynamicObjectCollection exEntryColl = adCheckVo.getAdRuleDy().getDynamicObjectCollection("extypeentry");
        Set<Long> allowSuppleExIdSet = Sets.newHashSetWithExpectedSize(exEntryColl.size());
        // 例外信息，key:例外id，value:是否受例外处理管理
        Map<Long, Boolean> exInfoMap = Maps.newHashMapWithExpectedSize(exEntryColl.size());
        StringBuilder exNameSb = new StringBuilder();
        getRuleSetExInfo(exEntryColl, allowSuppleExIdSet, exNameSb, exInfoMap);

        Long attFileBoId = adCheckVo.getAttFileId();
        Date shiftBelongDate = adCheckVo.getShiftBelongDate();
        // 获取当前考勤档案指定日期的例外记录
        List<DynamicObject> exRecordList = exRecordGroupByAttFileMap.get(attFileBoId);
        // No exception record for this attendance file fails the VO, and the message lists the
        // allowed exception names.
        if (CollectionUtils.isEmpty(exRecordList)) {
            // 考勤档案未查询到指定日期的例外记录
            setErrorMsg(adCheckVo, SupSignKDString.notHaveEx(), date2Str(adCheckVo.getSignDate()), exNameSb);
            checkResult = false;

        } else {
            // Keeps only records dated on the shift-belong day (the same date as both bounds)
            // whose exception type the rule allows.
            List<DynamicObject> allowedExRecords = exRecordList.stream().filter(item ->
                    WTCDateUtils.betweenDay(item.getDate("recorddate"), shiftBelongDate, shiftBelongDate)
                            && allowSuppleExIdSet.contains(item.getLong("exattributeid")))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(allowedExRecords)) {

                // 考勤档案存在例外记录，但不存在当前规则允许补签的例外
                setErrorMsg(adCheckVo, SupSignKDString.notHaveEx(), date2Str(adCheckVo.getSignDate()), exNameSb);
                checkResult = false;
            } else {

                // 检验计划是否受例外处理管控
                checkCtrlByExProcess(adCheckVo, allowedExRecords, exInfoMap);

            }
        }
    }


    // 检验计划是否受例外处理管控
    private void checkCtrlByExProcess(AdCheckVo adCheckVo, List<DynamicObject> exRecordList, Map<Long, Boolean> exInfoMap) {

        Date shiftBelongDate = adCheckVo.getShiftBelongDate();
        for (DynamicObject exRecord : exRecordList) {
            // Stops at the first exception record that has already marked this VO as failed, so
            // one VO gets at most one processing error from this loop.
            if (!adCheckVo.isCheckPass()) {
                // 当前记录校验结果已失败不再继续校验
                return;
            }
            // 例外类型
            long exAttributeId = exRecord.getLong("exattributeid");
            Boolean isCtrlByExProcess = exInfoMap.get(exAttributeId);

            long attItemId = exRecord.getLong("attitemid");
            // 处理方式是否配置计划补签
            if (isCtrlByExProcess != null && isCtrlByExProcess) {
                long exProcessId = exRecord.getLong("exprocessid");
                // exProcessMap is keyed by the processing boid and holds the versions loaded in
                // queryExProcess.
                List<DynamicObject> exProcessList = exProcessMap.get(exProcessId);
                if (CollectionUtils.isEmpty(exProcessList)) {
                    // 当前例外处理不存在或者已作废
                    setErrorMsg(adCheckVo, SupSignKDString.exProcessNoAd(), date2Str(adCheckVo.getSignDate()));
                    checkResult = false;
                    return;
                } else {
                    // Picks the processing version valid on the shift-belong date from that boid's
                    // versions.
                    DynamicObject exProcess = WTCHisServiceHelper.getHisVersionDy(shiftBelongDate, exProcessList);
                    if (exProcess == null) {
                        // 当前例外处理在指定日期不存在有效版本
                        setErrorMsg(adCheckVo, SupSignKDString.exProcessNoAd(), date2Str(adCheckVo.getSignDate()));
                        checkResult = false;
                        return;
                    }
                    checkCtrlByExProcess(adCheckVo, exProcess, exAttributeId, attItemId);
                }
            }

        }

    }

    // 检验计划是否受例外处理管控
    private void checkCtrlByExProcess(AdCheckVo adCheckVo, DynamicObject exProcess, long exAttributeId, long attItemId) {

        // Passes only when the supply-sign bill type is among the actions configured for the
        // record's attendance item or its exception type. For example, with attItemId 0 only the
        // exception-type actions count, and if they list no supply-sign bill type the VO fails.
        if (exProcess != null) {
            Map<Long, DynamicObjectCollection> attItemMap = new HashMap(4);
            Map<Long, DynamicObjectCollection> attributeMap = new HashMap(4);
            initExProcessAction(exProcess, attItemMap, attributeMap);
            DynamicObjectCollection dynsOfAttitem = attItemMap.get(attItemId);
            DynamicObjectCollection dynsOfAttribution = attributeMap.get(exAttributeId);
            Set<Long> billTypeIds = Sets.newHashSetWithExpectedSize(attItemMap.size());
            // The bill type ids from the item's actions and the type's actions are merged into one
            // set before the single membership test.
            if (attItemId > 0 && !CollectionUtils.isEmpty(dynsOfAttitem)) {
                billTypeIds.addAll(dynsOfAttitem.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList()));
            }
            if (exAttributeId > 0 && !CollectionUtils.isEmpty(dynsOfAttribution)) {
                billTypeIds.addAll(dynsOfAttribution.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList()));
            }
            if (!billTypeIds.contains(PreDataBillType.PD_SUPPLY_SIGN_ID)) {
                setErrorMsg(adCheckVo, SupSignKDString.exProcessNoAd(), date2Str(adCheckVo.getSignDate()));
                checkResult = false;
            }

        }
    }

    /**
     * Indexes the processing entries so that each attendance item id and each exception type id in
     * a row points at that row's action collection. If an id appears in several rows, the last row
     * wins because put overwrites.
     */
    private void initExProcessAction(DynamicObject exProcess, Map<Long, DynamicObjectCollection> attItemMap, Map<Long, DynamicObjectCollection> attributeMap) {

        DynamicObjectCollection handleTypeColl = exProcess.getDynamicObjectCollection("entryentity");
        handleTypeColl.stream().forEach(handleType -> {
            DynamicObjectCollection attItems = handleType.getDynamicObjectCollection("attitem");
            attItems.stream().forEach(item -> {
                attItemMap.put(item.getLong("fbasedataid.id"), handleType.getDynamicObjectCollection("action"));
            });
            DynamicObjectCollection attributes = handleType.getDynamicObjectCollection("exattribute");
            attributes.stream().forEach(item -> {
                attributeMap.put(item.getLong("fbasedataid.id"), handleType.getDynamicObjectCollection("action"));
            });
        });

    }

    /**
     * 获取例外处理版本list
     *
     */
    private void queryExProcess() {

        // Empty when no exceptions were queried or none were found, leaving exProcessMap empty so
        // controlled records fail in checkCtrlByExProcess.
        if (CollectionUtils.isEmpty(exRecordGroupByAttFileMap)) {
            return;
        }

        // 收集例外记录关联的例外处理boid
        Set<Long> exProcessBoIdSet = Sets.newHashSetWithExpectedSize(exRecordGroupByAttFileMap.size());
        for (Map.Entry<Long, List<DynamicObject>> exRecordGroupEntry : exRecordGroupByAttFileMap.entrySet()) {

            List<DynamicObject> value = exRecordGroupEntry.getValue();
            if (CollectionUtils.isEmpty(value)) {
                continue;
            }
            Set<Long> boIdSets = value.stream().map(item -> item.getLong("exprocessid")).collect(Collectors.toSet());
            exProcessBoIdSet.addAll(boIdSets);
        }
        // Loads the non-current version rows of wtp_exprocess that have a valid data status for
        // all collected boids in one query, then groups them by boid.
        if (!CollectionUtils.isEmpty(exProcessBoIdSet)) {
            QFilter qFilterId = new QFilter("boid", "in", exProcessBoIdSet);
            QFilter qFilterVersion = new QFilter("iscurrentversion", "=", false);
            QFilter qFilter = WTCHisServiceHelper.dataStatusValidQFilter();
            QFilter[] qs = new QFilter[]{qFilterId, qFilterVersion, qFilter};
            HRBaseServiceHelper helper = HRBaseServiceHelper.create("wtp_exprocess");
            DynamicObject[] processArray = helper.loadDynamicObjectArray(qs);
            exProcessMap = Arrays.stream(processArray).collect(Collectors.groupingBy(item -> item.getLong("boid")));
        }

    }

    /**
     * 获取例外信息
     */
    private void getRuleSetExInfo(DynamicObjectCollection exEntryColl, Set<Long> allowSuppleExIdSet, StringBuilder exNameSb, Map<Long, Boolean> exInfoMap) {
        // i counts only entries with a non-null exception type, so it decides whether "..." is
        // needed. For example, 12 types give the first 10 names, separated by full-width commas,
        // with the last comma removed and "..." appended; exactly 10 types give no "...".
        int i = 0;
        for (DynamicObject dynamicObject : exEntryColl) {

            DynamicObject exDy = dynamicObject.getDynamicObject("exattribute");
            if (exDy != null) {

                long exAttId = exDy.getLong("id");
                boolean ctrlbyexprocess = dynamicObject.getBoolean("ctrlbyexprocess");
                exInfoMap.put(exAttId, ctrlbyexprocess);

                allowSuppleExIdSet.add(exDy.getLong("id"));

                if (i < EXNAMESHOWLENGTH) {
                    exNameSb.append(exDy.getString("name")).append('，');
                }
                i++;
            }
        }
        // Drops the single trailing separator added after the last listed name.
        int length = exNameSb.length();
        if (length > 0) {
            int start = exNameSb.length() - 1;
            exNameSb.replace(start, length, "");
            if (i > EXNAMESHOWLENGTH) {
                exNameSb.append("...");
            }
        }
    }


    /**
     * 规则引擎调用
     */
    private List<PlanRuleEngineOutParam> requestRuleEngine(List<AdCheckVo> remainAdCheckVoList) {
        List<PlanRuleEngineInParam> planRuleEngineParamList = new ArrayList<>(remainAdCheckVoList.size());
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            DynamicObject planDy = adCheckVo.getAdPlanDy();
            DynamicObject attFileDy = adCheckVo.getAttFileVersion();
            // Only plans with rule type "2" and a known attendance-file version are sent to the
            // engine; other plans use rule history in matchRule.
            if (Objects.nonNull(attFileDy) && "2".equals(adCheckVo.getAdPlanDy().getString("ruletype"))) {
                PlanRuleEngineInParam inParam = new PlanRuleEngineInParam();
                inParam.setAttFile(attFileDy);
                inParam.setShift(adCheckVo.getShift());
                inParam.setPlan(planDy);
                inParam.setDate(adCheckVo.getShiftBelongDate());
                planRuleEngineParamList.add(inParam);
            }
        }
        // Avoids calling the engine when nothing qualifies; the empty result is what matchRule
        // then receives.
        if (!CollectionUtils.isEmpty(planRuleEngineParamList)) {
            return planRuleEngineService.batchCallRuleEngine(PlanSceneEnum.AD, planRuleEngineParamList);
        }
        return Collections.emptyList();
    }


    /**
     * 匹配补签规则：规则引擎方式取引擎结果，否则取规则历史版本
     */
    private List<DynamicObject> matchRule(DynamicObject planDy, Map<Long, List<DynamicObject>> ruleHisMap, List<PlanRuleEngineOutParam> outParamList,
                                          AdCheckVo adCheckVo) {
        // Returns null when the engine yields no rule or the plan's rule id has no history, and
        // init then skips the VO.
        List<DynamicObject> ruleList = null;
        String ruleType = planDy.getString("ruletype");
        if ("2".equals(ruleType)) {
            Optional<DynamicObject> ruleOptional = planRuleEngineService.getRuleFromRuleEngineParam(outParamList, planDy, adCheckVo.getShiftBelongDate(),adCheckVo.getAttFileVersion());
            if (ruleOptional.isPresent()) {
                ruleList = Collections.singletonList(ruleOptional.get());
            }
        } else {
            long ruleId = SignCardCommonService.getObjectId(planDy, "rule");
            ruleList = ruleHisMap.get(ruleId);
        }
        return ruleList;
    }


}
