/*
 * Runs attendance card matching for a batch of employees and records a per-file matching result
 * for the task. doBatchCardMatch preloads everything matching needs into the shared MatchTaskVo
 * over a date window widened by two days on each side: effective punches, assignment overlaps,
 * duty shifts, take-card rules, shifts, manual point tags and applications. It then runs
 * singleAttMatch per employee under file-level concurrency control. Afterwards setExcludeAttFileBo
 * adds SUCCESS details for files that were never matched, and the task is saved. Unless the
 * distributed sub-task was stopped, the after-match plugin, the effective card save and the quota
 * pool update follow.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchEventArgs;
import kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchExtPlugin;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchIntersectionExtPlugin;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.business.person.WTCAssignmentQuerySupport;
import kd.wtc.wtbs.business.task.common.WTCSource;
import kd.wtc.wtbs.business.task.concurrencyctrl.TaskConcurrencyCtrlHelper;
import kd.wtc.wtbs.business.task.executor.WTCShardingAbleTask;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.evaluation.EvaluationServiceHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.attfile.FileEmpPosOrgRelDto;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtpm.business.ext.model.cardmatch.CardMatchTaskVoExtImpl;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.common.vo.cardmatch.MatchDetailVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.TaskSummaryVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;
import kd.wtc.wtpm.enums.MatchStatusEnum;

/**
 * Inherits singleAttMatch, saveTaskDetail, initMatchDetailVo and costLog from MatchService and
 * reads its lookup data from the MatchTaskVo that this class fills.
 */
public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {

    private static final Log LOG = LogFactory.getLog(CardMatchServiceImpl.class);

    /**
     * 批量刷卡匹配
     *
     * @param taskVo
     **/
    private void doBatchCardMatch(MatchTaskVo taskVo) {
        // When the summary holds no file bo ids, no matching is done: only the exclusion details
        // are added and the task is saved. All queries, plugins and concurrency registration are
        // skipped.
        if (WTCCollections.isEmpty(taskVo.getSummary().getAttFileBoIds())) {
            setExcludeAttFileBo(taskVo);
            // 保存匹配任务
            boolean stop = taskVo.isDistributed() && WTCShardingAbleTask.WTCShardingTaskHelper.isStop(taskVo.getSubTaskId());
            saveTaskDetail(taskVo, stop);
            return;
        }
        //扩展前后两天,查数据
        Date shiftStart = WTCDateUtils.getCustomDate(taskVo.getStartDate(), -2);
        Date shiftEnd = WTCDateUtils.getCustomDate(taskVo.getEndDate(), 2);

        LocalDate shiftStartLocal = WTCDateUtils.toLocalDate(shiftStart);
        LocalDate shiftEndLocal = WTCDateUtils.toLocalDate(shiftEnd);
        long effectiveCardQuery = System.currentTimeMillis();
        //预设前后有效打卡数据
        CardMatchHelper.getWorkEffectivePoints(false, shiftStartLocal, taskVo.getEmployeeIds(), taskVo);
        CardMatchHelper.getWorkEffectivePoints(true, shiftEndLocal, taskVo.getEmployeeIds(), taskVo);
        costLog("effectiveCardQuery", effectiveCardQuery);

        //查询hr档案对应的任岗信息Id及其在范围内最大有效开始日期及结束日期
        Map<Long, FileEmpPosOrgRelDto> fileEmpPosOrgRelMap = queryFileEmpPosOrgRelDto(taskVo);
        taskVo.setFileEmpPosOrgRelMap(fileEmpPosOrgRelMap);
        long dutyShiftQuery = System.currentTimeMillis();
        // Duty shifts are fetched by file bo id over the widened window, not by employee id.
        DutyShiftResponse dutyShifts = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(new ArrayList<>(taskVo.getAttFileBoIds()), shiftStart, shiftEnd);
        costLog("dutyShiftQuery", dutyShiftQuery);
        taskVo.setDutyShift(dutyShifts);

        long ruleConfigQuery = System.currentTimeMillis();
        Map<Long, List<DynamicObject>> ruleConfigMap = CardMatchHelper.getAllTakeRuleConfigs(shiftStart, shiftEnd);
        costLog("ruleConfigQuery", ruleConfigQuery);
        taskVo.setRuleConfigMap(ruleConfigMap);
        long takeRuleQuery = System.currentTimeMillis();
        Map<Long, List<DynamicObject>> ruleMap = CardMatchHelper.getAllTakeRules(shiftStart, shiftEnd);
        costLog("takeRuleQuery", takeRuleQuery);
        taskVo.setRuleMap(ruleMap);
        long shiftQuery = System.currentTimeMillis();
        Map<Long, List<DynamicObject>> shiftMap = CardMatchHelper.getAllShifts(shiftStart, shiftEnd);
        costLog("shiftQuery", shiftQuery);
        taskVo.setShiftMap(shiftMap);
        long pointTagQuery = System.currentTimeMillis();
        Map<Long, Map<LocalDate, Map<String, PointTagLog>>> pointTagMap = CardMatchHelper.getAllManualPointTag(taskVo, shiftStartLocal, shiftEndLocal);
        costLog("pointTagQuery", pointTagQuery);
        taskVo.setPointTagMap(pointTagMap);
        long vaApplyQuery = System.currentTimeMillis();
        CardMatchHelper.getAllVaApplyBills(taskVo);
        CardMatchHelper.getAllTpApplyBills(taskVo);
        costLog("vaApplyQuery", vaApplyQuery);

        // The intersection plugin proxy is only stored on taskVo here; it is invoked during
        // per-employee matching.
        WTCPluginProxy<CardMatchIntersectionExtPlugin> intersectionExtInstance = WTCPluginProxyFactory.create(null,
                CardMatchIntersectionExtPlugin.class, "kd.sdk.wtc.wtpm.business.cardmatch.CardMatchIntersectionExtPlugin", null);
        taskVo.setIntersectionExtPluginProxy(intersectionExtInstance);


        int size = 0;
        int employeeSize = taskVo.getEmployeeIds().size();
        long calculateQuery = System.currentTimeMillis();
        Set<Long> allAttFileBoIds = taskVo.getAttFileBoIds();
        // Distributed runs reuse the scheduler's task and sub-task ids. Standalone runs generate
        // fresh ones, so the concurrency registration and its release below always share a
        // sub-task key.
        Long taskId = taskVo.isDistributed() ? taskVo.getTaskId() : DB.genGlobalLongId();
        Long subTaskId = taskVo.isDistributed() ? taskVo.getSubTaskId() : DB.genGlobalLongId();

        // 支持并发排除档案
        Set<Long> concurrencyExcludeBoIdSet = new HashSet<>(4);
        // 批量AD不走并发控制
        if (!WTCSource.BATCH_AD.getCode().equals(taskVo.getSource())) {
            // Registers this sub-task for the given file bo ids under the "wtpm_matchtask" key.
            // The returned ids are stored on taskVo as the concurrency exclusion set. BATCH_AD
            // runs skip this and keep an empty set.
            concurrencyExcludeBoIdSet = TaskConcurrencyCtrlHelper.getInstance().getRunningKeyList("wtpm_matchtask", new ArrayList<>(allAttFileBoIds), taskId, subTaskId);
        }
        if (WTCCollections.isNotEmpty(concurrencyExcludeBoIdSet)) {
            taskVo.setExcludeForConcurrencyMatchFileBoIdSet(concurrencyExcludeBoIdSet);
        }

        try {
            // Must run before the employee loop, because it sets archive-control validation
            // results on taskVo that matching reads.
            CardMatchHelper.setArchiveControlValidateResult(taskVo);
            for (Long employeeId : taskVo.getEmployeeIds()) {
                singleAttMatch(employeeId, taskVo);
                size++;
                // Progress is reported every 100 employees and once more at the end. For example,
                // with 250 employees it reports 40 at 100, 80 at 200 and 100 at 250. The float
                // result is truncated by the int cast.
                if (size == employeeSize || size % 100 == 0) {
                    Float sizeFloat = size * 1.0F;
                    Float employeeSizeFloat = employeeSize * 1.0F;

                    float currentProgress = (sizeFloat / employeeSizeFloat) * 100;

                    WTCShardingAbleTask.WTCShardingTaskHelper.reportProgress(taskVo.getSubTaskId(), (int) currentProgress);
                }
            }
        } catch (Exception e) {
            // A matching failure does not propagate. It marks the summary as ERROR with the
            // exception message, and the finally block still saves whatever was matched.
            LOG.warn("cardmatch,执行异常", e);
            taskVo.getSummary().setMessage(e.getMessage());
            taskVo.getSummary().setStatus("ERROR");
        } finally {
            // The nested try keeps a failure while saving or running plugins from skipping the
            // concurrency release in the innermost finally.
            try {
                // 为未匹配的档案补充匹配明细
                setExcludeAttFileBo(taskVo);
                // 保存匹配任务
                boolean stop = taskVo.isDistributed() && WTCShardingAbleTask.WTCShardingTaskHelper.isStop(taskVo.getSubTaskId());
                costLog("matchCalculate", calculateQuery);
                long saveTaskDetail = System.currentTimeMillis();
                saveTaskDetail(taskVo, stop);
                costLog("saveTaskDetail", saveTaskDetail);
                if (!stop) {
                    //刷卡计算完成后插件
                    long saveEffectiveCard = System.currentTimeMillis();
                    WTCPluginProxy<AfterCardMatchExtPlugin> afterExtPluginProxy = WTCPluginProxyFactory.create(null,
                            AfterCardMatchExtPlugin.class, "kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchExtPlugin", null);
                    // The event args wrap taskVo, so whatever the after-match plugin changes
                    // through them is seen by batchSaveEffectiveCards next.
                    if (null != afterExtPluginProxy && afterExtPluginProxy.hasPlugin()) {
                        CardMatchTaskVoExtImpl taskVoExtImpl = new CardMatchTaskVoExtImpl(taskVo);
                        AfterCardMatchEventArgs param = new AfterCardMatchEventArgs(taskVoExtImpl);
                        afterExtPluginProxy.invokeReplace(plugin -> _lambda$doBatchCardMatch$1(param, taskVo,
                                (AfterCardMatchExtPlugin) plugin));
                    }
                    //有效打卡计算结果批量保存
                    CardMatchHelper.batchSaveEffectiveCards(taskVo);
                    costLog("saveEffectiveCard", saveEffectiveCard);
                    long updateAdQuotaPool = System.currentTimeMillis();
                    // Recalculates the quota pool for the same widened window and employee set
                    // that matching loaded.
                    SupQuotaPoolTaskService.updateAdQuotaPool(shiftStart, shiftEnd, taskVo.getEmployeeIds(), false);
                    costLog("updateAdQuotaPool", updateAdQuotaPool);
                }
            } catch (Exception e) {
                LOG.warn("cardmatch,执行异常", e);
                taskVo.getSummary().setMessage(e.getMessage());
                taskVo.getSummary().setStatus("ERROR");
            } finally {
                // 批量AD不走并发控制
                if (!WTCSource.BATCH_AD.getCode().equals(taskVo.getSource())) {
                    // 释放并发占用
                    TaskConcurrencyCtrlHelper.getInstance().deleteBySubTaskIds("wtpm_matchtask", Collections.singletonList(subTaskId));
                }
            }
        }
    }

    /**
     * 查询个人档案信息ID返回值
     *
     * @param taskVo 上下文数据
     * @return 查询hr档案对应的任岗信息ID及其在范围内最大有效开始日期及结束日期
     */
    private Map<Long, FileEmpPosOrgRelDto> queryFileEmpPosOrgRelDto(MatchTaskVo taskVo) {
        Map<Long, FileEmpPosOrgRelDto> result = new HashMap<>(16);
        Map<Long, List<DynamicObject>> employeeAttFileMap = taskVo.getEmployeeAttFileMap();
        List<DynamicObject> files = employeeAttFileMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        // Several file versions can share one assignment id, so the ids are collected into a set
        // to query each record once.
        Set<Long> empPosOrgRelSet = files.stream().map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "empposorgrel")).collect(Collectors.toSet());
        // 查询任职经历
        Map<Long, DynamicObject> empPosOrgRelMap = WTCAssignmentQuerySupport.queryJobDetailsMapByIds(empPosOrgRelSet, "id,employee,startdate,enddate,isdeleted");
        for (DynamicObject attFileDy : files) {
            long empPosOrgRelId = WTCDynamicObjectUtils.getBaseDataId(attFileDy, "empposorgrel");
            DynamicObject empPosOrgRelDy = empPosOrgRelMap.get(empPosOrgRelId);
            if (empPosOrgRelDy == null) {
                continue;
            }
            if (empPosOrgRelDy.getBoolean("isdeleted")) {
                continue;
            }
            Date bsed = attFileDy.getDate("bsed");
            Date bsled = attFileDy.getDate("bsled");
            Date startDate = empPosOrgRelDy.getDate("startdate");
            Date endDate = empPosOrgRelDy.getDate("enddate");
            // Skips files whose validity does not overlap the assignment's start and end dates at
            // all.
            if (!WTCDateUtils.hasIntersectionLCRC(startDate, endDate, bsed, bsled)) {
                continue;
            }
            FileEmpPosOrgRelDto dto = new FileEmpPosOrgRelDto();
            dto.setAttFileId(attFileDy.getLong("id"));
            dto.setAttFileBoId(attFileDy.getLong("boid"));
            dto.setEmpPosOrgRel(empPosOrgRelId);
            // 获取任职经历和档案的最大交集
            dto.setStartDate(startDate.before(bsed) ? bsed : startDate);
            dto.setEndDate(endDate.after(bsled) ? bsled : endDate);
            // Keyed by file version id, not bo id, so each version of one file gets its own entry.
            result.put(attFileDy.getLong("id"), dto);
        }
        return result;
    }

    /**
     * 没有匹配过的集合需要赋值
     *
     * @param taskVo
     */
    private void setExcludeAttFileBo(MatchTaskVo taskVo) {
        costLog("setExcludeAttFileBo start", System.currentTimeMillis());
        TaskSummaryVo summary = taskVo.getSummary();
        Set<Long> allBoIds = taskVo.getAttFileBoIds();
        Set<Long> attFileBoIds = summary.getAttFileBoIds();
        // 没有匹配过的集合需要赋值
        Set<Long> excludeFileBoIds = allBoIds.stream().filter(fileBoId -> !attFileBoIds.contains(fileBoId)).collect(Collectors.toSet());
        if (WTCCollections.isEmpty(excludeFileBoIds)) {
            return;
        }

        String queryFields = "boid,employee.id,bsed,bsled,enddate,id,org.id,atttag.attendstatus,affiliateadminorg.id,wtteinfo.frozenstartdate,wtteinfo.frozenenddate,usablestatus";


        // The query starts one day before the task start, so file versions that end just before
        // the range are still found.
        AttFileQueryParam queryParam = new AttFileQueryParam(WTCDateUtils.addDays(taskVo.getStartDate(), -1),
                taskVo.getEndDate());
        // Permission checks are turned off, and attendance status is left unset so it is not
        // filtered. Only files with usable status "0" or "-1" are returned.
        queryParam.setAuthCheck(Boolean.FALSE);
        queryParam.setProperties(queryFields);
        queryParam.setSetBoIds(excludeFileBoIds);
        queryParam.setAttStatus(null);
        queryParam.setUsableStatus(Sets.newHashSet(new String[]{"0", "-1"}));
        List<DynamicObject> attFileList = AttFileQueryServiceImpl.getInstance().queryAttFiles(queryParam);
        if (WTCCollections.isEmpty(attFileList)) {
            return;
        }
        //根据档案BO分组
        Map<Long, List<DynamicObject>> fileBoMap = attFileList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
        for (Map.Entry<Long, List<DynamicObject>> entry : fileBoMap.entrySet()) {
            //按生效日期升序
            List<DynamicObject> list = entry.getValue();
            // Sorting by bsed ascending puts the earliest file version first, which is the one
            // whose employee is used below.
            list.sort((o1, o2) -> {
                Date o1Date = o1.getDate("bsed");
                Date o2Date = o2.getDate("bsed");
                return Long.compare(o1Date.getTime(), o2Date.getTime());
            });
        }
        for (Long fileBoId : excludeFileBoIds) {
            List<DynamicObject> list = fileBoMap.get(fileBoId);
            // Bo ids with no file version in the queried range get no detail.
            if (WTCCollections.isEmpty(list)) {
                continue;
            }
            DynamicObject dy = (DynamicObject) WTCCollectionIndexUtil.getEleFromList(list, 0)
                    .orElse(null);
            if (dy == null) {
                return;
            }
            // The detail is built from all versions of the file, and the employee comes from the
            // earliest version.
            MatchDetailVo detail = initMatchDetailVo(dy.getLong("employee.id"), taskVo, list);
            detail.setMatchStatusEnum(MatchStatusEnum.SUCCESS);
            detail.setStartDate(taskVo.getStartDate());
            detail.setEndDate(taskVo.getEndDate());
            taskVo.getDetailList().add(detail);
        }
        costLog("setExcludeAttFileBo end", System.currentTimeMillis());
    }


}
