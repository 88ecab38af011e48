/*
 * Prepares and runs a batch attendance card-matching task. batchCardMatch builds a MatchTaskVo
 * through beforeBatchCardMatch, which reads the date range and the sharding details, and then
 * fillTaskVo. fillTaskVo loads the attendance files, their mode, card and time-zone schedules, the
 * sorted sign cards and the overtime duty-date bounds onto that same object. The object is then
 * passed to doBatchCardMatch. If any step throws, the concurrency-control record for the subtask
 * is deleted before the exception is handled.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtbs.business.servicehelper.WTCServiceHelper;
import kd.wtc.wtbs.business.task.common.WTCSource;
import kd.wtc.wtbs.business.task.concurrencyctrl.TaskConcurrencyCtrlHelper;
import kd.wtc.wtbs.business.task.executor.WTCTaskParam;
import kd.wtc.wtbs.business.task.sharding.std.WTCTaskCalShardingDetail;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.wtom.common.rpc.OtDutyDateStartEndTime;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.TaskSummaryVo;
import kd.wtc.wtpm.common.vo.cardmatch.TaskVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {
    private static final Log LOG = LogFactory.getLog(CardMatchServiceImpl.class);

    @Override
    public void batchCardMatch(WTCTaskParam taskParams) {
        LOG.info("cardmatch,start....");
        // Start time for the batchMatch cost log; that log is only reached when preparation and
        // matching both finish without an exception.
        long batchMatch = System.currentTimeMillis();
        try {
            // The cast holds because beforeBatchCardMatch always returns the MatchTaskVo it
            // created, whether fillTaskVo fills it or returns early.
            MatchTaskVo taskVo = (MatchTaskVo) beforeBatchCardMatch(taskParams);
            doBatchCardMatch(taskVo);
            costLog("batchMatch", batchMatch);
        } catch (Exception exception) {
            LOG.warn("batchCardMatch,执行异常", exception);
            // 异常 无论是手动还是自动都要把任务并行控制到的匹配子任务 删除。
            TaskConcurrencyCtrlHelper.getInstance().deleteBySubTaskIds("wtpm_matchtask", Collections.singletonList(taskParams.getTaskId()));
            CardMatchHelper.processException(taskParams);
        }
    }

    /**
     * 构造任务信息, 数据准备
     *
     * @param taskParams 任务参数
     * @return 任务信息
     */
    @Override
    protected TaskVo beforeBatchCardMatch(WTCTaskParam taskParams) {
        MatchTaskVo taskVo = new MatchTaskVo();
        taskVo.setStartTime(new Date());

        String type = taskParams.getTaskSource();
        // 分布式匹配任务
        if (WTCSource.MANUAL.code.equals(type)
                || WTCSource.SCHEDULE.code.equals(type)
                || WTCSource.BATCH_AD.getCode().equals(type)) {
            // Only manual, scheduled and batch sources are treated as distributed; for any other
            // source, taskId and subTaskId are not set here.
            taskVo.setDistributed(true);
            taskVo.setTaskId(taskParams.getMainTaskId());
            taskVo.setSubTaskId(taskParams.getTaskId());
        }
        // 匹配任务来源
        taskVo.setSource(taskParams.getTaskSource());

        // Parameters are read as strings in the format yyyy-MM-dd HH:mm:ss; a missing parameter
        // reaches the parser as the text "null" through String.valueOf.
        Date startDate = WTCDateUtils.str2Date(String.valueOf((Object) taskParams.getParam("startDate")), "yyyy-MM-dd HH:mm:ss");
        Date endDate = WTCDateUtils.str2Date(String.valueOf((Object) taskParams.getParam("endDate")), "yyyy-MM-dd HH:mm:ss");
        taskVo.setStartDate(startDate);
        taskVo.setEndDate(endDate);
        // The date-only forms are what the sign-card query receives; the full Date values bound
        // the file and overtime queries.
        taskVo.setStart(WTCDateUtils.toLocalDate(startDate));
        taskVo.setEnd(WTCDateUtils.toLocalDate(endDate));

        // 任务对象
        List<Object> details = taskParams.getTaskShardingDetails();
        // Sets collapse duplicates across shards: two details for one employee with different
        // files give one employee id and two file ids.
        taskVo.setAttFileIds(new HashSet<>(details.size()));
        taskVo.setEmployeeIds(new HashSet<>(details.size()));
        taskVo.setAttFileBoIds(new HashSet<>(details.size()));

        for (Object detail : details) {
            // Each detail must be a WTCTaskCalShardingDetail; any other type throws
            // ClassCastException, which batchCardMatch catches.
            WTCTaskCalShardingDetail shardingDetail = (WTCTaskCalShardingDetail) detail;
            taskVo.getEmployeeIds().add(shardingDetail.getEmployeeId());
            taskVo.getAttFileIds().add(shardingDetail.getAttFileId());
            taskVo.getAttFileBoIds().add(shardingDetail.getAttFileBoId());
        }

        return fillTaskVo(taskVo);
    }

    /**
     * 构造人员的考勤档案信息和签卡信息
     *
     * @param taskVo 任务信息
     * @return 任务信息
     */
    private TaskVo fillTaskVo(MatchTaskVo taskVo) {
        /* 匹配任务信息 */
        TaskSummaryVo summary = new TaskSummaryVo();
        Set<Long> employeeIds = taskVo.getEmployeeIds();
        Map<Long, List<DynamicObject>> employeeAttFileMap = new HashMap<>(employeeIds.size());

        /* 查询档案与排班信息 */
        String queryFields = "boid,employee.id,bsed,bsled,enddate,id,org.id,atttag.attendstatus,affiliateadminorg.id,wtteinfo.frozenstartdate,wtteinfo.frozenenddate,usablestatus,empposorgrel";
        // The file is kept when its effective range overlaps the task range (bsed <= end and bsled
        // >= start). For a task covering March 1–31, a file valid from February 15 to March 10 is
        // included.
        AttFileQueryParam queryParam = new AttFileQueryParam(WTCDateUtils.addDays(taskVo.getStartDate(), 0), taskVo.getEndDate());
        queryParam.setqFilter(new QFilter("bsed", "<=", taskVo.getEndDate()).and("bsled", ">=", taskVo.getStartDate()));
        // Files are selected by the shard business ids with permission checks off and usable
        // status 0 or -1, not by employee.
        queryParam.setAuthCheck(Boolean.FALSE);
        queryParam.setProperties(queryFields);
        queryParam.setSetBoIds(taskVo.getAttFileBoIds());
        queryParam.setAttStatus(null);
        // 按使用状态过滤：0、-1
        queryParam.setUsableStatus(Sets.newHashSet("0", "-1"));

        long attFileQuery = System.currentTimeMillis();
        List<DynamicObject> attFileList = AttFileQueryServiceImpl.getInstance().queryAttFiles(queryParam);
        costLog("attFileQuery", attFileQuery);
        // On this early return, the summary, the file map and all schedule, card and overtime maps
        // are left unset on the task.
        if (CollectionUtils.isEmpty(attFileList)) {
            LOG.warn("cardmatch,taskId = {},未找到考勤档案", taskVo.getTaskId());
            return taskVo;
        }

        // These are the business ids actually found, which can be fewer than the requested ones;
        // the summary still carries the full input employee set.
        Set<Long> attFileBoIds = new HashSet<>(attFileList.size());
        for (DynamicObject attFile : attFileList) {
            attFileBoIds.add(attFile.getLong("boid"));

            // 填充人员对应的多份考勤档案信息
            List<DynamicObject> affFiles = employeeAttFileMap.get(attFile.getLong("employee.id"));
            if (CollectionUtils.isEmpty(affFiles)) {
                List<DynamicObject> fileList = new ArrayList<>(1);
                fileList.add(attFile);
                employeeAttFileMap.put(attFile.getLong("employee.id"), fileList);
                continue;
            }

            affFiles.add(attFile);
            employeeAttFileMap.put(attFile.getLong("employee.id"), affFiles);
        }
        summary.setAttFileBoIds(attFileBoIds);
        summary.setEmployeeIds(taskVo.getEmployeeIds());
        taskVo.setSummary(summary);
        taskVo.setEmployeeAttFileMap(employeeAttFileMap);

        // 考勤方式
        AttFileScheduleQueryParam param = new AttFileScheduleQueryParam();
        param.setFileBoIdSet(attFileBoIds);
        long attModeQuery = System.currentTimeMillis();
        Map<Long, List<DynamicObject>> attModeMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleConfig.MODE, param);
        costLog("attModeQuery", attModeQuery);
        taskVo.setAttModeMap(attModeMap);

        // 考勤卡
        long attCardQuery = System.currentTimeMillis();
        Map<Long, List<DynamicObject>> attCardMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleConfig.CARD, param);
        costLog("attCardQuery", attCardQuery);
        taskVo.setAttCardMap(attCardMap);

        // 时区
        param.setLoad(Boolean.TRUE);
        long timeZoneQuery = System.currentTimeMillis();
        Map<Long, List<DynamicObject>> timeZoneMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleConfig.TZ, param);
        costLog("timeZoneQuery", timeZoneQuery);
        taskVo.setTimeZoneMap(timeZoneMap);

        // 生成签卡对象
        long signCardQuery = System.currentTimeMillis();
        // Sign cards are fetched by employee and by date-only range, independently of which files
        // were found.
        List<SignCard> allSignCards = CardMatchHelper.getAllSignCardsByEmployees(taskVo.getEmployeeIds(), taskVo.getStart(), taskVo.getEnd());
        costLog("signCardQuery", signCardQuery);
        System.currentTimeMillis();
        // Employees with no sign cards get no entry in this map.
        Map<Long, List<SignCard>> signCardMap = allSignCards.stream().collect(Collectors.groupingBy(SignCard::getEmployeeId));
        // 按签卡时间升序，时间相同时按来源排序
        for (Map.Entry<Long, List<SignCard>> entry : signCardMap.entrySet()) {
            entry.getValue().sort(
                    (o1, o2) -> {
                        LocalDateTime localDateTime1 = o1.getSignPointUtc();
                        LocalDateTime localDateTime2 = o2.getSignPointUtc();
                        if (null != localDateTime1 && null != localDateTime2) {
                            if (localDateTime1.compareTo(localDateTime2) < 0) {
                                return -1;
                            } else if (localDateTime1.compareTo(localDateTime2) == 0) {
                                long source1 = o1.getSource();
                                long source2 = o2.getSource();
                                return Long.compare(source1, source2);
                            } else {
                                return 1;
                            }

                        }
                        return 0;
                    }
            );
        }

        taskVo.setSignCardMap(signCardMap);

        // 加班单
        long otApplyBillQuery = System.currentTimeMillis();
        // Remote call to the overtime service with the employees and the full date range. The
        // unchecked cast expects a map from employee id to a map from duty date to start and end
        // times.
        Map<Long, Map<Date, OtDutyDateStartEndTime>> otApplyBills = (Map<Long, Map<Date, OtDutyDateStartEndTime>>) WTCServiceHelper.invokeWtcWtomBizService("IOverTimeApplyBillService", "queryDutyDateMaxAndMinTime", new Object[]{taskVo.getEmployeeIds(), taskVo.getStartDate(), taskVo.getEndDate()});
        costLog("otApplyBillQuery", otApplyBillQuery);
        taskVo.setOtApplyMap(otApplyBills);
        return taskVo;
    }

}
