/*
 * Stand-in for the platform's main task job. It runs each sub-task of the request, or the request
 * itself when it has none, through the executor bound to the request's category in the module's
 * settings (wtc-task-executors.properties: category=executor class), then marks the sub-tasks
 * that are still running finished. The request's parameters reach the executor with the request's
 * dates added as "yyyy-MM-dd HH:mm:ss" text (startDate, endDate).
 */
package kd.wtc.wtbs.business.task.executor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.task.dispatch.WTCTaskDispatchRequest;
import kd.wtc.wtbs.business.task.sharding.std.WTCTaskCalShardingDetail;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class WTCMainTaskExecutor extends AbstractTask {

    public static final String REQUEST = "request";
    public static final String SUB_TASKS = "subTasks";

    private static final String SETTINGS = "wtc-task-executors.properties";

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        WTCTaskRequestStd request = (WTCTaskRequestStd) map.get(REQUEST);
        List<WTCTaskDispatchRequest> subTasks = (List<WTCTaskDispatchRequest>) map.get(SUB_TASKS);
        WTCShardingAbleTask executor = WTCAppContextHelper.getBean(executorOf(request.getCategory()), WTCShardingAbleTask.class);
        Map<String, Object> params = new HashMap<>(request.getParams());
        if (request.getStartDate() != null) {
            params.put("startDate", WTCDateUtils.date2Str(request.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
        }
        if (request.getEndDate() != null) {
            params.put("endDate", WTCDateUtils.date2Str(request.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
        }
        if (subTasks == null || subTasks.isEmpty()) {
            executor.execute(new WTCTaskParam(request.getTaskId(), request.getTaskId(), request.getCategory(), request.getSource(),
                    params, new ArrayList<>()));
            return;
        }
        HRBaseServiceHelper subTaskHelper = new HRBaseServiceHelper("wtbs_subtask");
        for (WTCTaskDispatchRequest subTask : subTasks) {
            List<Object> details = new ArrayList<>(subTask.getDetails().size());
            subTask.getDetails().forEach(detail -> details.add(new WTCTaskCalShardingDetail(toLong(detail.get("attPersonId")),
                    toLong(detail.get("attFileId")), toLong(detail.get("attFileBoId")))));
            executor.execute(new WTCTaskParam(request.getTaskId(), subTask.getSubTaskId(), request.getCategory(), request.getSource(),
                    params, details));
            DynamicObject record = subTaskHelper.loadSingle(subTask.getSubTaskId());
            if (record != null && "running".equals(record.getString("status"))) {
                record.set("status", "finished");
                subTaskHelper.updateDataOne(record);
            }
        }
    }

    private static Long toLong(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }

    private static String executorOf(String category) {
        Properties settings = new Properties();
        try (InputStream in = WTCMainTaskExecutor.class.getClassLoader().getResourceAsStream(SETTINGS)) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String executor = settings.getProperty(category);
        if (executor == null) {
            throw new KDBizException("no executor for task category " + category);
        }
        return executor;
    }
}
