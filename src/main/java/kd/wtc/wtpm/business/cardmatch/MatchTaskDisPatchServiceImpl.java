/*
 * Builds the distributed task form for a manual card match. genTaskForm reads the custom
 * parameters and queries the attendance files the current user may see, then keeps one version per
 * boid. If nothing is left, it sets an error message and returns without saving a task. Otherwise
 * it saves a wtpm_matchresult header, whose id becomes the task id, builds a WTCTaskRequestStd
 * around that id, and shards it into sub-task dispatch requests. The save must come before
 * building the request, because the request and its params embed the id.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.auth.HRAuthUtil;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.formtask.TaskFormProcessorService;
import kd.wtc.wtbs.business.formtask.WTCTaskForm;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.common.WTCSource;
import kd.wtc.wtbs.business.task.dispatch.WTCTaskDispatchRequest;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtpm.common.vo.cardmatch.CardMatchReqVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;
import kd.wtc.wtpm.constants.sign.CardMatchKDString;

/**
 * 取卡匹配分片任务生成
 */
public class MatchTaskDisPatchServiceImpl implements TaskFormProcessorService, CardMatchConstants {

    private static final Log LOG = LogFactory.getLog(MatchTaskDisPatchServiceImpl.class);

    @Override
    public void beforeGenTaskForm(Object o) {

    }

    @Override
    public WTCTaskForm genTaskForm(Object o) {
        WTCTaskForm taskForm = (WTCTaskForm) o;
        Map<String, Object> customParams = taskForm.getCustomParams();
        // When no files are found, the returned reqVo has no detail set, which the empty check
        // below relies on.
        CardMatchReqVo reqVo = getMatchData(customParams);

        //考勤档案权限过滤结果为空
        if (CollectionUtils.isEmpty(reqVo.getDetail())) {
            //设置提示信息
            String msg = CardMatchKDString.notAuthAttFiles();
            // The error is sent as JSON with msgType "notAttFiles" and the localized text; no task
            // row or sub-tasks are created in this case.
            Map<String, String> errMsg = Maps.newHashMapWithExpectedSize(2);
            errMsg.put("msgType", "notAttFiles");
            errMsg.put("msg", msg);
            taskForm.setErrMsg(SerializationUtils.toJsonString(errMsg));
            return taskForm;
        }

        long taskId = saveInitTask(customParams, reqVo);
        WTCTaskRequestStd request = this.setDistributedTaskRequest(taskId, reqVo);
        // Sharding works on the full request, which is also set on the form alongside the
        // resulting sub-task list.
        List<WTCTaskDispatchRequest> subTaskDispatchRequestList = WTCDistributeTaskHelper.shardingSaveAndSlimReqStd(request);
        taskForm.setTaskRequest(request);
        taskForm.setSubTaskDispatchRequestList(subTaskDispatchRequestList);
        return taskForm;
    }

    @Override
    public void afterGenTaskForm(Object o) {

    }

    /**
     * 设置参数
     */
    private WTCTaskRequestStd setDistributedTaskRequest(long taskId, CardMatchReqVo reqVo) {
        WTCTaskRequestStd request = new WTCTaskRequestStd();
        request.setTaskId(taskId);
        request.setVersion(reqVo.getVersion());
        request.setCategory("wtpm_match");
        request.setCreatorId(RequestContext.get().getCurrUserId());
        // Marks the run as a manual, non-trial wtpm_match task created by the current user.
        request.setSource(WTCSource.MANUAL.code);
        request.setTrial(false);
        request.setStartDate(reqVo.getStartDate());
        request.setEndDate(reqVo.getEndDate());
        request.setAppId("wtpm");
        request.setDetail(reqVo.getDetail());

        Map<String, Object> paramMap = new HashMap<>(4);
        // The display number of the task is the same id as the task itself.
        paramMap.put("number", taskId);
        paramMap.put("name", ResManager.loadKDString("取卡匹配", "MatchTaskDisPatchServiceImpl_0", "wtc-wtpm-business", new Object[0]));
        request.setParams(paramMap);
        return request;
    }


    /**
     * 组织请求数据查询考勤档案
     */
    private CardMatchReqVo getMatchData(Map<String, Object> data) {
        CardMatchReqVo reqVo = new CardMatchReqVo();
        reqVo.setCreateUserId(RequestContext.get().getCurrUserId());
        // The casts assume the caller stored Date and Set<Long> values under these exact keys; any
        // other type throws ClassCastException here.
        reqVo.setStartDate((Date) data.get("startdate"));
        reqVo.setEndDate((Date) data.get("enddate"));
        reqVo.setAttFileBoIds((Set<Long>) data.get("attFileBoIds"));
        reqVo.setOrgIds((Set<Long>) data.get("adminOrgSet"));
        reqVo.setExAttFileBoIds((Set<Long>) data.get("excludeAttFileBoIds"));
        reqVo.setVersion((String) data.get("version"));
        // A non-empty newTask value switches off the usable-status filter in both queries below.
        String newTaskStr = (String) data.get("newTask");

        long start = System.currentTimeMillis();
        List<DynamicObject> allAttFileDyList = Lists.newArrayListWithExpectedSize(16);
        // The boid query and the organisation query are independent; both may run, and their
        // results are merged and deduplicated after the queries.
        if (!CollectionUtils.isEmpty(reqVo.getAttFileBoIds())) {
            LOG.info("取卡匹配,查询考勤档案(按boid)开始,size={}",reqVo.getAttFileBoIds().size());
            AttFileF7QueryParam queryParam = new AttFileF7QueryParam();
            //多查一天
            queryParam.setStartDate(WTCDateUtils.addDays(reqVo.getStartDate(),-1));
            queryParam.setEndDate(reqVo.getEndDate());
            queryParam.setqFilter(new QFilter("bsed", "<=", reqVo.getEndDate()).and("bsled", ">=",
                    WTCDateUtils.addDays(reqVo.getStartDate(),-1)));
            queryParam.setFormId("wtpm_matchtaskdetail");
            queryParam.setAppId("wtpm");
            queryParam.setPermField("attfile");
            queryParam.setProperties(HRAuthUtil.ATT_FILE_SHARD_TASK_PROPERTY);
            // Restricts the query to the requested boids and removes the excluded boids.
            queryParam.setSetBoIds(reqVo.getAttFileBoIds());
            queryParam.setBoDelSetIds(reqVo.getExAttFileBoIds());
            queryParam.setAttStatus(null);

            // 非增量重算逻辑过滤非有效人员
            if (HRStringUtils.isEmpty(newTaskStr)) {
                queryParam.setUsableStatus(Sets.newHashSet("0", "-1"));
            }
            QFilter qFilter = new QFilter("employee.id", "!=", 0L);
            queryParam.setqFilter(qFilter);

            List<DynamicObject> attFiles = AttFileQueryServiceImpl.getInstance().queryAttFilesByCustomAuth(queryParam);
            LOG.info("取卡匹配,查询考勤档案(按boid)返回,size={}",attFiles.size());
            allAttFileDyList.addAll(attFiles);
        }
        if (!CollectionUtils.isEmpty(reqVo.getOrgIds())) {
            AttFileF7QueryParam orgParam = new AttFileF7QueryParam();
            // The organisation query also widens its window to start one day early.
            orgParam.setStartDate(WTCDateUtils.addDays(reqVo.getStartDate(),-1));
            orgParam.setEndDate(reqVo.getEndDate());
            orgParam.setqFilter(new QFilter("bsed", "<=", reqVo.getEndDate()).and("bsled", ">=", reqVo.getStartDate()));
            orgParam.setFormId("wtpm_matchtaskdetail");
            orgParam.setAppId("wtpm");
            orgParam.setPermField("attfile");
            orgParam.setBoDelSetIds(reqVo.getExAttFileBoIds());
            orgParam.setProperties(HRAuthUtil.ATT_FILE_SHARD_TASK_PROPERTY);
            // Selects files by affiliated administrative organisation instead of by boid.
            orgParam.setAffiliateAdminOrgSetIds(reqVo.getOrgIds());
            orgParam.setAttStatus(null);

            // 非增量重算逻辑过滤非有效人员
            if (HRStringUtils.isEmpty(newTaskStr)) {
                orgParam.setUsableStatus(Sets.newHashSet("0", "-1"));
            }
            QFilter qFilter = new QFilter("employee.id", "!=", 0L);
            orgParam.setqFilter(qFilter);

            LOG.info("取卡匹配,查询考勤档案(按挂靠行政组织)开始");
            List<DynamicObject> orgAttFiles = AttFileQueryServiceImpl.getInstance().queryAttFilesByCustomAuth(orgParam);
            LOG.info("取卡匹配,查询考勤档案(按挂靠行政组织)返回,responseSize = {}", orgAttFiles.size());
            allAttFileDyList.addAll(orgAttFiles);
        }
        long end = System.currentTimeMillis();
        long cost = end - start;
        LOG.info("取卡匹配,查询考勤档案,结束,耗时={}ms",cost);
        // With no files at all, the reqVo goes back without detail or authorised boids.
        if (CollectionUtils.isEmpty(allAttFileDyList)) {
            return reqVo;
        }
        List<DynamicObject> attFileDyList = Lists.newArrayListWithExpectedSize(allAttFileDyList.size());
        //过滤数据，同BOID的考勤档案字段只匹配一次
        Map<Long, List<DynamicObject>> map = allAttFileDyList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
        for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {
            // Every boid that had any version is recorded as authorised, even though only one
            // version per boid goes into the detail.
            reqVo.getAuthAttFileBoIds().add(entry.getKey());
            List<DynamicObject> list = entry.getValue();
            list.sort(Comparator.comparing(dy -> dy.getDate("bsed")));
            attFileDyList.add(list.get(list.size() - 1));
        }
        // Sorting by boid gives the detail rows a fixed order regardless of how the groups came
        // out of the map.
        attFileDyList.sort(Comparator.comparing(dy -> dy.getLong("boid")));
        // Detail rows are derived only from the selected latest versions.
        List<Map<String,Object>> detail = HRAuthUtil.getAuthFieldByAttFileDynBatch(attFileDyList);
        reqVo.setDetail(detail);
        return reqVo;
    }

    /**
     * 保存任务主信息
     */
    private long saveInitTask(Map<String,Object> data,CardMatchReqVo reqVo) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtpm_matchresult");
        // A new global id is generated for every call, so each submission creates its own result
        // row.
        Long id = DB.genGlobalLongId();
        DynamicObject result = new DynamicObject(MetadataServiceHelper.getDataEntityType("wtpm_matchresult"));
        result.set("id",id);
        //任务编码与ID一致
        result.set("task",id);
        // org and desc come straight from the raw custom parameters; the version and dates come
        // from the parsed request.
        result.set("org",data.get("org"));
        result.set("version",reqVo.getVersion());
        result.set("startdate",reqVo.getStartDate());
        result.set("enddate",reqVo.getEndDate());
        result.set("desc",data.get("desc"));
        result.set("creator",RequestContext.get().getCurrUserId());
        result.set("createtime",new Date());
        DynamicObject resultDy = (DynamicObject)serviceHelper.saveOne(result);
        // Returns the id read back from the saved object, which becomes the task id used in the
        // distributed request.
        return resultDy.getLong("id");
    }
}
