/*
 * Builds the distributed task request for a batch apply and holds a per-bill status map shared by
 * all threads of the process.
 */
package kd.wtc.wtpm.business.signcard.task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.task.common.WTCSource;
import kd.wtc.wtpm.vo.suppleapply.ApplyReqVo;

/**
 * 批量申请的分布式任务请求
 */
public class BillApplyTaskService {

    /**
     * 单据最近一次任务的处理状态，按单据id
     */
    private static final Map<Long, String> TASK_STATUS_CACHE = new ConcurrentHashMap<>(16);

    private BillApplyTaskService() {
    }

    /**
     * 按申请请求设置任务：任务id、版本、类别，参数为单据id与操作
     */
    public static WTCTaskRequestStd setDistributedTaskRequest(ApplyReqVo applyReqVo) {
        WTCTaskRequestStd request = new WTCTaskRequestStd();
        request.setTaskId(applyReqVo.getTaskId());
        request.setVersion(applyReqVo.getVersion());
        request.setCategory(applyReqVo.getTaskCategory());
        request.setAppId("wtpm");
        request.setCreatorId(RequestContext.get().getCurrUserId());
        // Every request is marked as a manual source under app wtpm, with the current user as
        // creator.
        request.setSource(WTCSource.MANUAL.getCode());
        // These two params are what BillApplyTaskExecutor reads back as billId and opType.
        Map<String, Object> params = new HashMap<>(4);
        params.put("billId", applyReqVo.getBillId());
        params.put("opType", applyReqVo.getOpType());
        request.setParams(params);
        return request;
    }

    public static void deleteTaskStatusCache(long billId) {
        // Removing a bill id that is not in the map does nothing.
        TASK_STATUS_CACHE.remove(billId);
    }
}
