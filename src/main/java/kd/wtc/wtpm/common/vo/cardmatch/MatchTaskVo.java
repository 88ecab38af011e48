/*
 * Gathers everything one card-match task needs and produces, as plain mutable state with no logic
 * of its own. Inputs and loaded data, such as the date range, id sets, lookup maps, duty shifts
 * and the plugin proxy, have setters that store the given reference as is, so they can be replaced
 * wholesale. Result containers, from detailList through extMap, have only getters: they are
 * created once at construction, never reassigned, and filled in place by whoever holds the task.
 * Getters return the live objects, so changes made through them are seen by every other holder.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlValidateResult;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchIntersectionExtPlugin;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtbs.common.model.attfile.FileEmpPosOrgRelDto;
import kd.wtc.wtbs.common.model.bill.tp.TpBillWithTimeVo;
import kd.wtc.wtbs.common.model.bill.va.VaBillWithTimeVo;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.sign.CheckCard;
import kd.wtc.wtbs.common.model.sign.MultiCard;
import kd.wtc.wtbs.common.model.sign.OnceCard;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.wtom.common.rpc.OtDutyDateStartEndTime;

/**
 * 取卡匹配任务：任务范围、参与的人员与档案、匹配所需的数据（排班、取卡规则、签卡、单据等），以及匹配结果（明细、异常日志、各类有效卡）。容器初始为空
 */
public class MatchTaskVo extends TaskVo {

    private Date startTime;
    private boolean distributed;
    /**
     * Both null until set.
     */
    private Long taskId;
    private Long subTaskId;
    private String source;
    /**
     * startDate/endDate and start/end hold a range in two types, Date and LocalDate, but each
     * setter writes only its own field; nothing here converts one into the other.
     */
    private Date startDate;
    private Date endDate;
    private LocalDate start;
    private LocalDate end;
    private boolean manualPointTag;
    private boolean fromAdTrigger;
    /**
     * Id sets start empty with capacity 16, so at the default load factor the table resizes when a
     * 13th id is added; a setter stores the caller's set itself, not a copy.
     */
    private Set<Long> attFileIds = new HashSet<>(16);
    private Set<Long> employeeIds = new HashSet<>(16);
    private Set<Long> attFileBoIds = new HashSet<>(16);
    /**
     * Non-null at construction; setSummary may replace it.
     */
    private TaskSummaryVo summary = new TaskSummaryVo();
    /**
     * The maps from here to shiftMap each give a list of records per Long key, so one key can hold
     * several records; get on an absent key returns null, not an empty list.
     */
    private Map<Long, List<DynamicObject>> employeeAttFileMap = new HashMap<>(16);
    private Map<Long, List<DynamicObject>> attModeMap = new HashMap<>(16);
    private Map<Long, List<DynamicObject>> attCardMap = new HashMap<>(16);
    private Map<Long, List<DynamicObject>> timeZoneMap = new HashMap<>(16);
    private Map<Long, List<DynamicObject>> ruleConfigMap = new HashMap<>(16);
    private Map<Long, List<DynamicObject>> ruleMap = new HashMap<>(16);
    private Map<Long, List<DynamicObject>> shiftMap = new HashMap<>(16);
    /**
     * A list of sign cards per Long key, so several cards can sit under one key.
     */
    private Map<Long, List<SignCard>> signCardMap = new HashMap<>(16);
    /**
     * Two levels, a Long key then a Date, to one OtDutyDateStartEndTime; Date keys match by exact
     * millisecond, so a lookup date with a different time part misses the entry.
     */
    private Map<Long, Map<Date, OtDutyDateStartEndTime>> otApplyMap = new HashMap<>(16);
    /**
     * The only map without an initializer: it is null until setFileEmpPosOrgRelMap runs, so
     * readers must check for null.
     */
    private Map<Long, FileEmpPosOrgRelDto> fileEmpPosOrgRelMap;
    /**
     * Null until set.
     */
    private DutyShiftResponse dutyShift;
    /**
     * Proxy for CardMatchIntersectionExtPlugin extensions; null until set.
     */
    private WTCPluginProxy<CardMatchIntersectionExtPlugin> intersectionExtPluginProxy;
    /**
     * Starts empty; the setter replaces the list reference.
     */
    private List<ArchiveControlValidateResult> archiveControlValidateResultList = new ArrayList<>(16);
    /**
     * Three levels, a Long key, then a day, then a String key, to one PointTagLog; a later put
     * under the same three keys replaces the earlier log.
     */
    private Map<Long, Map<LocalDate, Map<String, PointTagLog>>> pointTagMap = new HashMap<>(16);
    /**
     * Holds file BO ids kept out of matching; starts empty and may be swapped by its setter.
     */
    private Set<Long> excludeForConcurrencyMatchFileBoIdSet = new HashSet<>(16);
    /**
     * From here down no field has a setter and each is assigned only at declaration, so every
     * getter returns the same container for the task's whole life.
     */
    private List<MatchDetailVo> detailList = new ArrayList<>(16);
    /**
     * Kept in insertion order; ArrayList keeps duplicate entries.
     */
    private List<ExLogVo> exLogList = new ArrayList<>(16);
    /**
     * LinkedHashSet keeps insertion order and ignores an element equal to one already present, as
     * decided by the element type's equals and hashCode.
     */
    private Set<MultiCard> multiCardSet = new LinkedHashSet<>(16);
    private Set<OnceCard> onceCardSet = new LinkedHashSet<>(16);
    private Set<CheckCard> checkCardSet = new LinkedHashSet<>(16);
    /**
     * One work start time per Long key per day; a second put for the same day replaces the first,
     * and workEndMap has the same shape.
     */
    private Map<Long, Map<LocalDate, LocalDateTime>> workStartMap = new HashMap<>(16);
    private Map<Long, Map<LocalDate, LocalDateTime>> workEndMap = new HashMap<>(16);
    /**
     * One sign card per key per day, like offSignMap; a second put overwrites.
     */
    private Map<Long, Map<LocalDate, SignCard>> onSignMap = new HashMap<>(16);
    private Map<Long, Map<LocalDate, SignCard>> offSignMap = new HashMap<>(16);
    /**
     * One record per key per day.
     */
    private Map<Long, Map<LocalDate, DynamicObject>> multiMap = new HashMap<>(16);
    /**
     * Bills per Long key as lists, so several bills can sit under one key, as in tpBillMap.
     */
    private Map<Long, List<VaBillWithTimeVo>> vaBillMap = new HashMap<>(16);
    private Map<Long, List<TpBillWithTimeVo>> tpBillMap = new HashMap<>(16);
    /**
     * One String per Long key; retainForArchiveControlMap is a separate map of the same shape, so
     * an entry in one does not appear in the other.
     */
    private Map<Long, String> retainMap = new HashMap<>(16);
    private Map<Long, String> retainForArchiveControlMap = new HashMap<>(16);
    /**
     * Free-form values of any type under String keys; readers must cast what they get.
     */
    private Map<String, Object> extMap = new HashMap<>(16);

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public boolean isDistributed() {
        return distributed;
    }

    public void setDistributed(boolean distributed) {
        this.distributed = distributed;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getSubTaskId() {
        return subTaskId;
    }

    public void setSubTaskId(Long subTaskId) {
        this.subTaskId = subTaskId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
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

    public LocalDate getStart() {
        return start;
    }

    public void setStart(LocalDate start) {
        this.start = start;
    }

    public LocalDate getEnd() {
        return end;
    }

    public void setEnd(LocalDate end) {
        this.end = end;
    }

    public boolean isManualPointTag() {
        return manualPointTag;
    }

    public void setManualPointTag(boolean manualPointTag) {
        this.manualPointTag = manualPointTag;
    }

    public boolean isFromAdTrigger() {
        return fromAdTrigger;
    }

    public void setFromAdTrigger(boolean fromAdTrigger) {
        this.fromAdTrigger = fromAdTrigger;
    }

    public Set<Long> getAttFileIds() {
        return attFileIds;
    }

    /**
     * Replaces the set reference, so a set obtained earlier from the getter no longer belongs to
     * the task.
     */
    public void setAttFileIds(Set<Long> attFileIds) {
        this.attFileIds = attFileIds;
    }

    public Set<Long> getEmployeeIds() {
        return employeeIds;
    }

    public void setEmployeeIds(Set<Long> employeeIds) {
        this.employeeIds = employeeIds;
    }

    public Set<Long> getAttFileBoIds() {
        return attFileBoIds;
    }

    public void setAttFileBoIds(Set<Long> attFileBoIds) {
        this.attFileBoIds = attFileBoIds;
    }

    public TaskSummaryVo getSummary() {
        return summary;
    }

    public void setSummary(TaskSummaryVo summary) {
        this.summary = summary;
    }

    public Map<Long, List<DynamicObject>> getEmployeeAttFileMap() {
        return employeeAttFileMap;
    }

    public void setEmployeeAttFileMap(Map<Long, List<DynamicObject>> employeeAttFileMap) {
        this.employeeAttFileMap = employeeAttFileMap;
    }

    public Map<Long, List<DynamicObject>> getAttModeMap() {
        return attModeMap;
    }

    public void setAttModeMap(Map<Long, List<DynamicObject>> attModeMap) {
        this.attModeMap = attModeMap;
    }

    public Map<Long, List<DynamicObject>> getAttCardMap() {
        return attCardMap;
    }

    public void setAttCardMap(Map<Long, List<DynamicObject>> attCardMap) {
        this.attCardMap = attCardMap;
    }

    public Map<Long, List<DynamicObject>> getTimeZoneMap() {
        return timeZoneMap;
    }

    public void setTimeZoneMap(Map<Long, List<DynamicObject>> timeZoneMap) {
        this.timeZoneMap = timeZoneMap;
    }

    public Map<Long, List<DynamicObject>> getRuleConfigMap() {
        return ruleConfigMap;
    }

    public void setRuleConfigMap(Map<Long, List<DynamicObject>> ruleConfigMap) {
        this.ruleConfigMap = ruleConfigMap;
    }

    public Map<Long, List<DynamicObject>> getRuleMap() {
        return ruleMap;
    }

    public void setRuleMap(Map<Long, List<DynamicObject>> ruleMap) {
        this.ruleMap = ruleMap;
    }

    public Map<Long, List<DynamicObject>> getShiftMap() {
        return shiftMap;
    }

    public void setShiftMap(Map<Long, List<DynamicObject>> shiftMap) {
        this.shiftMap = shiftMap;
    }

    public Map<Long, List<SignCard>> getSignCardMap() {
        return signCardMap;
    }

    public void setSignCardMap(Map<Long, List<SignCard>> signCardMap) {
        this.signCardMap = signCardMap;
    }

    public Map<Long, Map<Date, OtDutyDateStartEndTime>> getOtApplyMap() {
        return otApplyMap;
    }

    public void setOtApplyMap(Map<Long, Map<Date, OtDutyDateStartEndTime>> otApplyMap) {
        this.otApplyMap = otApplyMap;
    }

    public Map<Long, FileEmpPosOrgRelDto> getFileEmpPosOrgRelMap() {
        return fileEmpPosOrgRelMap;
    }

    public void setFileEmpPosOrgRelMap(Map<Long, FileEmpPosOrgRelDto> fileEmpPosOrgRelMap) {
        this.fileEmpPosOrgRelMap = fileEmpPosOrgRelMap;
    }

    public DutyShiftResponse getDutyShift() {
        return dutyShift;
    }

    public void setDutyShift(DutyShiftResponse dutyShift) {
        this.dutyShift = dutyShift;
    }

    public WTCPluginProxy<CardMatchIntersectionExtPlugin> getIntersectionExtPluginProxy() {
        return intersectionExtPluginProxy;
    }

    public void setIntersectionExtPluginProxy(WTCPluginProxy<CardMatchIntersectionExtPlugin> intersectionExtPluginProxy) {
        this.intersectionExtPluginProxy = intersectionExtPluginProxy;
    }

    public List<ArchiveControlValidateResult> getArchiveControlValidateResultList() {
        return archiveControlValidateResultList;
    }

    public void setArchiveControlValidateResultList(List<ArchiveControlValidateResult> archiveControlValidateResultList) {
        this.archiveControlValidateResultList = archiveControlValidateResultList;
    }

    public Map<Long, Map<LocalDate, Map<String, PointTagLog>>> getPointTagMap() {
        return pointTagMap;
    }

    public void setPointTagMap(Map<Long, Map<LocalDate, Map<String, PointTagLog>>> pointTagMap) {
        this.pointTagMap = pointTagMap;
    }

    public Set<Long> getExcludeForConcurrencyMatchFileBoIdSet() {
        return excludeForConcurrencyMatchFileBoIdSet;
    }

    public void setExcludeForConcurrencyMatchFileBoIdSet(Set<Long> excludeForConcurrencyMatchFileBoIdSet) {
        this.excludeForConcurrencyMatchFileBoIdSet = excludeForConcurrencyMatchFileBoIdSet;
    }

    public List<MatchDetailVo> getDetailList() {
        return detailList;
    }

    public List<ExLogVo> getExLogList() {
        return exLogList;
    }

    public Set<MultiCard> getMultiCardSet() {
        return multiCardSet;
    }

    public Set<OnceCard> getOnceCardSet() {
        return onceCardSet;
    }

    public Set<CheckCard> getCheckCardSet() {
        return checkCardSet;
    }

    public Map<Long, Map<LocalDate, LocalDateTime>> getWorkStartMap() {
        return workStartMap;
    }

    public Map<Long, Map<LocalDate, LocalDateTime>> getWorkEndMap() {
        return workEndMap;
    }

    public Map<Long, Map<LocalDate, SignCard>> getOnSignMap() {
        return onSignMap;
    }

    public Map<Long, Map<LocalDate, SignCard>> getOffSignMap() {
        return offSignMap;
    }

    public Map<Long, Map<LocalDate, DynamicObject>> getMultiMap() {
        return multiMap;
    }

    public Map<Long, List<VaBillWithTimeVo>> getVaBillMap() {
        return vaBillMap;
    }

    public Map<Long, List<TpBillWithTimeVo>> getTpBillMap() {
        return tpBillMap;
    }

    public Map<Long, String> getRetainMap() {
        return retainMap;
    }

    public Map<Long, String> getRetainForArchiveControlMap() {
        return retainForArchiveControlMap;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }
}
