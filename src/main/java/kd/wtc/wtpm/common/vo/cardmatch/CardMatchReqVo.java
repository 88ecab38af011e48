/*
 * Holds a manual card-match request together with what is found for it. The selection fields and
 * the version are plain references that setters store as given, and they stay null until set. The
 * permitted file set and the detail rows start as empty collections, so their getters return
 * non-null values from construction.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 手工取卡匹配任务请求：日期范围、所选档案与组织，以及查到的有权限档案和任务明细
 */
public class CardMatchReqVo {

    private Long createUserId;
    private Date startDate;
    private Date endDate;
    /**
     * 所选考勤档案boid
     */
    private Set<Long> attFileBoIds;
    /**
     * 所选挂靠行政组织
     */
    private Set<Long> orgIds;
    /**
     * 排除的考勤档案boid
     */
    private Set<Long> exAttFileBoIds;
    private String version;
    /**
     * 有权限的考勤档案boid
     */
    private final Set<Long> authAttFileBoIds = new HashSet<>(16);
    /**
     * 任务明细，每个考勤档案一行
     */
    private List<Map<String, Object>> detail = new ArrayList<>();

    public void setCreateUserId(Long createUserId) {
        this.createUserId = createUserId;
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

    public Set<Long> getAttFileBoIds() {
        return attFileBoIds;
    }

    public void setAttFileBoIds(Set<Long> attFileBoIds) {
        this.attFileBoIds = attFileBoIds;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<Long> getExAttFileBoIds() {
        return exAttFileBoIds;
    }

    public void setExAttFileBoIds(Set<Long> exAttFileBoIds) {
        this.exAttFileBoIds = exAttFileBoIds;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Set<Long> getAuthAttFileBoIds() {
        return authAttFileBoIds;
    }

    public List<Map<String, Object>> getDetail() {
        return detail;
    }

    public void setDetail(List<Map<String, Object>> detail) {
        this.detail = detail;
    }
}
