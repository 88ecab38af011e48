/* Stand-in for the platform's archive-control request: the items, business type, time of the operation and free parameters. */
package kd.sdk.wtc.wtp.business.archctrl.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArchiveControlValidateRequest {

    private List<ArchiveControlItem> archiveControlItems = new ArrayList<>();
    private String bizType;
    private Date operateTime;
    private final Map<String, Object> paramMap = new HashMap<>();

    public List<ArchiveControlItem> getArchiveControlItems() {
        return archiveControlItems;
    }

    public void setArchiveControlItems(List<ArchiveControlItem> archiveControlItems) {
        this.archiveControlItems = archiveControlItems;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    @Override
    public String toString() {
        return "ArchiveControlValidateRequest{bizType=" + bizType + ", items=" + archiveControlItems.size() + ", params=" + paramMap + "}";
    }
}
