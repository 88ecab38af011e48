/* Stand-in for the platform's task form: the form's custom parameters in, the built task request with its sub-tasks (or an error) out. */
package kd.wtc.wtbs.business.formtask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.task.dispatch.WTCTaskDispatchRequest;

public class WTCTaskForm {

    private final Map<String, Object> customParams;
    private String errMsg;
    private WTCTaskRequestStd taskRequest;
    private List<WTCTaskDispatchRequest> subTaskDispatchRequestList;

    public WTCTaskForm(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new HashMap<>() : customParams;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public WTCTaskRequestStd getTaskRequest() {
        return taskRequest;
    }

    public void setTaskRequest(WTCTaskRequestStd taskRequest) {
        this.taskRequest = taskRequest;
    }

    public List<WTCTaskDispatchRequest> getSubTaskDispatchRequestList() {
        return subTaskDispatchRequestList;
    }

    public void setSubTaskDispatchRequestList(List<WTCTaskDispatchRequest> subTaskDispatchRequestList) {
        this.subTaskDispatchRequestList = subTaskDispatchRequestList;
    }
}
