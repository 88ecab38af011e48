/*
 * Routes an AdDispatchTaskParam to an AdBillTask implementation, either running it at once in the
 * caller's thread or handing it to the scheduler as a distributed task. The sync flag on the param
 * picks the path.
 */
package kd.wtc.wtpm.business.signcard.job;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtpm.vo.suppleapply.AdDispatchTaskParam;

public class BillJobDispatchService {

    private static final Log LOG = LogFactory.getLog(BillJobDispatchService.class);

    private BillJobDispatchService() {
    }

    public static void dispatchBillTask(AdDispatchTaskParam param) {
        // 是否同步执行任务
        boolean sync = param.isSync();
        if (sync) {
            processTask(param);
        } else {
            dispatchTask(param);
        }
    }

    private static void processTask(AdDispatchTaskParam param) {
        String className = param.getClassName();
        // The bean is looked up by the class name carried in the param, so that name must resolve
        // to an AdBillTask bean. The current RequestContext is passed through unchanged.
        AdBillTask bean = WTCAppContextHelper.getBean(className, AdBillTask.class);
        bean.executeTask(RequestContext.get(), param);
    }

    private static void dispatchTask(AdDispatchTaskParam param) {
        long taskId = ID.genLongId();
        WTCTaskRequestStd requestStd = new WTCTaskRequestStd();
        requestStd.setTaskId(taskId);
        // The task id also serves as its version string.
        requestStd.setVersion(String.valueOf(taskId));
        requestStd.setCategory("wtpm_billtask");
        // The param travels as a plain map made by a fastjson round trip, so only what fastjson
        // writes from the param's getters reaches the job.
        Map<String, Object> map = (Map<String, Object>) JSON.parseObject(JSON.toJSONString(param), Map.class);
        requestStd.setParams(map);
        requestStd.setAppId("wtpm");
        requestStd.setTimeoutInSecond(600);
        JobInfo jobInfo = WTCDistributeTaskHelper.getMainTaskExecutorJobInfo(requestStd, new ArrayList<>());
        // The task record is saved before dispatch is attempted, so it is already stored even if
        // dispatch then fails.
        WTCDistributeTaskHelper.saveTask(jobInfo.getParams());
        try {
            ScheduleServiceHelper.dispatch(jobInfo);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("生成原始卡分发任务时出错。", "BillJobDispatchService_01",
                    "wtc-wtpm-business", new Object[0]));
        }
        LOG.info("BillJobDispatchService.dispatchTask dispatch success,taskId:{}", taskId);
    }
}
