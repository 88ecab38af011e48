/*
 * Stand-in for the platform's main task job. It runs each sub-task of the request, or the request
 * itself when it has none, through the executor bound to the request's category in the module's
 * settings (wtc-task-executors.properties: category=executor class), and marks each sub-task that
 * is still running finished, or failed when its executor threw. Then it marks the task finished
 * (its wtbs_task row, and its row of the category's task entity) and calls the finished call-back
 * bound to the category (wtc-task-callbacks.properties: category=class with finishedCallBack(Long
 * taskId)), if any. The request's parameters reach the executor with the request's dates added as
 * "yyyy-MM-dd HH:mm:ss" text (startDate, endDate).
 */
package kd.wtc.wtbs.business.task.executor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.helper.WTCTaskInstanceHelper;
import kd.wtc.wtbs.business.task.common.WTCSubTaskStatus;
import kd.wtc.wtbs.business.task.common.WTCTaskBusinessStatusEnum;
import kd.wtc.wtbs.business.task.dispatch.WTCTaskDispatchRequest;
import kd.wtc.wtbs.business.task.repository.WTCTaskRepository;
import kd.wtc.wtbs.business.task.sharding.std.WTCTaskCalShardingDetail;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class WTCMainTaskExecutor extends AbstractTask {

    public static final String REQUEST = "request";
    public static final String SUB_TASKS = "subTasks";

    private static final String SETTINGS = "wtc-task-executors.properties";
    private static final String CALL_BACKS = "wtc-task-callbacks.properties";

    private static final Log LOG = LogFactory.getLog(WTCMainTaskExecutor.class);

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
            finish(request);
            return;
        }
        HRBaseServiceHelper subTaskHelper = new HRBaseServiceHelper("wtbs_subtask");
        for (WTCTaskDispatchRequest subTask : subTasks) {
            List<Object> details = new ArrayList<>(subTask.getDetails().size());
            subTask.getDetails().forEach(detail -> details.add(new WTCTaskCalShardingDetail(toLong(detail.get("attPersonId")),
                    toLong(detail.get("attFileId")), toLong(detail.get("attFileBoId")))));
            WTCSubTaskStatus status = WTCSubTaskStatus.FINISHED;
            try {
                executor.execute(new WTCTaskParam(request.getTaskId(), subTask.getSubTaskId(), request.getCategory(), request.getSource(),
                        params, details));
            } catch (RuntimeException e) {
                LOG.error("sub-task " + subTask.getSubTaskId() + " of task " + request.getTaskId() + " failed", e);
                status = WTCSubTaskStatus.ERROR;
            }
            DynamicObject record = subTaskHelper.loadSingle(subTask.getSubTaskId());
            if (record != null && "running".equals(record.getString("status"))) {
                record.set("status", status.getCode());
                subTaskHelper.updateDataOne(record);
            }
        }
        finish(request);
    }

    private static void finish(WTCTaskRequestStd request) {
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("wtbs_task");
        DynamicObject task = taskHelper.loadSingle(request.getTaskId());
        if (task != null) {
            task.set("status", "finished");
            taskHelper.updateDataOne(task);
        }
        WTCTaskRepository repository = WTCTaskInstanceHelper.getRepository(request.getCategory());
        DynamicObject categoryTask = repository.loadTaskDynByTaskId(request.getTaskId(), null);
        if (categoryTask != null) {
            categoryTask.set("matchstatus", WTCTaskBusinessStatusEnum.FINISHED.getSign());
            repository.updateTaskDyn(categoryTask);
        }
        String callBackClass = setting(CALL_BACKS, request.getCategory());
        if (callBackClass == null) {
            return;
        }
        Object callBack = WTCAppContextHelper.getBean(callBackClass, Object.class);
        try {
            callBack.getClass().getMethod("finishedCallBack", Long.class).invoke(callBack, request.getTaskId());
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().toString());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("no finishedCallBack(Long) in " + callBackClass);
        }
    }

    private static Long toLong(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }

    private static String executorOf(String category) {
        String executor = setting(SETTINGS, category);
        if (executor == null) {
            throw new KDBizException("no executor for task category " + category);
        }
        return executor;
    }

    private static String setting(String file, String category) {
        Properties settings = new Properties();
        try (InputStream in = WTCMainTaskExecutor.class.getClassLoader().getResourceAsStream(file)) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return settings.getProperty(category);
    }
}
