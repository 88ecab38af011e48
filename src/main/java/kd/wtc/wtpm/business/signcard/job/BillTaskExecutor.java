/*
 * Executor of task category wtpm_billtask (bound in wtc-task-executors.properties): the task's
 * parameters are the fields of the AdDispatchTaskParam that BillJobDispatchService sent; they go
 * under "bill_params" to the AdBillTask named by className.
 */
package kd.wtc.wtpm.business.signcard.job;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.wtc.wtbs.business.task.executor.WTCShardingAbleTask;
import kd.wtc.wtbs.business.task.executor.WTCTaskParam;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;

public class BillTaskExecutor extends WTCShardingAbleTask {

    @Override
    public void execute(WTCTaskParam taskParam) {
        Map<String, Object> map = new HashMap<>(1);
        map.put("bill_params", new JSONObject(taskParam.getParams()));
        String className = (String) taskParam.getParam("className");
        WTCAppContextHelper.getBean(className, AdBillTask.class).execute(RequestContext.get(), map);
    }
}
