/*
 * Stand-in for the platform's standard task request: who runs what over which dates, the task's
 * parameters, and its details (one map per attendance file: attFileId, attFileBoId, attPersonId),
 * which sharding splits into sub-tasks.
 */
package kd.wtc.wtbs.business.caltask.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.wtc.wtbs.business.task.common.WTCTaskRequest;

public class WTCTaskRequestStd extends WTCTaskRequest {

    private String appId;
    private long creatorId;
    private String source;
    private boolean trial;
    private Date startDate;
    private Date endDate;
    private int timeoutInSecond;
    private Map<String, Object> params = new HashMap<>();
    private Object extParams;
    private List<Map<String, Object>> detail = new ArrayList<>();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setTimeoutInSecond(int timeoutInSecond) {
        this.timeoutInSecond = timeoutInSecond;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setExtParams(Object extParams) {
        this.extParams = extParams;
    }

    public List<Map<String, Object>> getDetail() {
        return detail;
    }

    public void setDetail(List<Map<String, Object>> detail) {
        this.detail = detail;
    }
}
