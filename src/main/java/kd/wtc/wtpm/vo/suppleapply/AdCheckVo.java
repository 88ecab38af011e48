/*
 * Holds one supplement-detail item as it moves through the pre-checks. It has three kinds of
 * fields: input fields filled by whoever builds it (person, file boid and record, file version,
 * sign date, shift date, reason), slots that checks fill for the checks that follow (plan, rule,
 * shift, period), and outcome fields. checkPass and checkWarningPass both start true, so an item
 * counts as passed until something clears them. countChecked and countReasonChecked start false
 * and mark whether each count check has already handled the item.
 */
package kd.wtc.wtpm.vo.suppleapply;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.model.evaluation.Shift;

/**
 * 补签前置校验项：一条补签明细对应一个考勤档案的校验数据及校验结果
 */
public class AdCheckVo {

    /**
     * id is a primitive long and defaults to 0, while entryId and the other boxed ids default to
     * null. An unset id therefore reads as 0 here but as null elsewhere.
     */
    private long id;
    private Long entryId;
    private Long employeeId;
    private String employeeName;
    /**
     * 考勤档案boid
     */
    private Long attFileId;
    /**
     * The loaded file record, kept beside attFileId so that checks can read its fields without
     * another query.
     */
    private DynamicObject attFile;
    /**
     * The file version id, separate from the boid in attFileId. attFileVersion holds a version
     * record.
     */
    private Long attFileVid;
    private DynamicObject attFileVersion;
    /**
     * The supplement date and time. SignDateCheck reports this value as 补签时间, while most other
     * messages report a date.
     */
    private Date signDate;
    /**
     * The date the shift belongs to. Checks that need the owning day can use it, and it may differ
     * from signDate.
     */
    private Date shiftBelongDate;
    /**
     * A primitive int, 0 until set.
     */
    private int suppleWorkTime;
    /**
     * The reason record. ReasonCheck and CountSetReasonCheck are the messages that concern a
     * reason.
     */
    private DynamicObject reason;
    private long supSignInfoId;
    private boolean change;
    /**
     * 新建的校验项视为通过，由各校验服务置为不通过
     */
    private boolean checkPass = true;
    /**
     * Both messages stay null until set. errorMsg pairs with checkPass, and warnMsg pairs with
     * checkWarningPass.
     */
    private String errorMsg;
    private String warnMsg;
    private boolean checkWarningPass = true;
    /**
     * A primitive int, 0 until set.
     */
    private int notRunType;
    /**
     * 补签方案boid，由人员计划校验设置
     */
    private Long adPlanId;
    /**
     * The plan record and rule record, both null until a check stores them for later checks.
     */
    private DynamicObject adPlanDy;
    private DynamicObject adRuleDy;
    /**
     * The shift model type that comes from the shared evaluation package.
     */
    private Shift shift;
    /**
     * 归属日期所在的考勤期间，由考勤期间校验设置
     */
    private DynamicObject attPeriod;
    /**
     * Both flags start false. Once set, they show that the count check, or the reason-based count
     * check, has been applied to this item.
     */
    private boolean countChecked;
    private boolean countReasonChecked;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public Long getAttFileId() {
        return attFileId;
    }

    public void setAttFileId(Long attFileId) {
        this.attFileId = attFileId;
    }

    public DynamicObject getAttFile() {
        return attFile;
    }

    public void setAttFile(DynamicObject attFile) {
        this.attFile = attFile;
    }

    public Long getAttFileVid() {
        return attFileVid;
    }

    public void setAttFileVid(Long attFileVid) {
        this.attFileVid = attFileVid;
    }

    public DynamicObject getAttFileVersion() {
        return attFileVersion;
    }

    public void setAttFileVersion(DynamicObject attFileVersion) {
        this.attFileVersion = attFileVersion;
    }

    public Date getSignDate() {
        return signDate;
    }

    public void setSignDate(Date signDate) {
        this.signDate = signDate;
    }

    public Date getShiftBelongDate() {
        return shiftBelongDate;
    }

    public void setShiftBelongDate(Date shiftBelongDate) {
        this.shiftBelongDate = shiftBelongDate;
    }

    public int getSuppleWorkTime() {
        return suppleWorkTime;
    }

    public void setSuppleWorkTime(int suppleWorkTime) {
        this.suppleWorkTime = suppleWorkTime;
    }

    public DynamicObject getReason() {
        return reason;
    }

    public void setReason(DynamicObject reason) {
        this.reason = reason;
    }

    public void setSupSignInfoId(long supSignInfoId) {
        this.supSignInfoId = supSignInfoId;
    }

    public void setChange(boolean change) {
        this.change = change;
    }

    public boolean isCheckPass() {
        return checkPass;
    }

    public void setCheckPass(boolean checkPass) {
        this.checkPass = checkPass;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setWarnMsg(String warnMsg) {
        this.warnMsg = warnMsg;
    }

    public void setCheckWarningPass(boolean checkWarningPass) {
        this.checkWarningPass = checkWarningPass;
    }

    public void setNotRunType(int notRunType) {
        this.notRunType = notRunType;
    }

    public Long getAdPlanId() {
        return adPlanId;
    }

    public void setAdPlanId(Long adPlanId) {
        this.adPlanId = adPlanId;
    }

    public DynamicObject getAdPlanDy() {
        return adPlanDy;
    }

    public void setAdPlanDy(DynamicObject adPlanDy) {
        this.adPlanDy = adPlanDy;
    }

    public DynamicObject getAdRuleDy() {
        return adRuleDy;
    }

    public void setAdRuleDy(DynamicObject adRuleDy) {
        this.adRuleDy = adRuleDy;
    }

    public Shift getShift() {
        return shift;
    }

    public void setShift(Shift shift) {
        this.shift = shift;
    }

    public DynamicObject getAttPeriod() {
        return attPeriod;
    }

    public void setAttPeriod(DynamicObject attPeriod) {
        this.attPeriod = attPeriod;
    }

    public boolean isCountChecked() {
        return countChecked;
    }

    public void setCountChecked(boolean countChecked) {
        this.countChecked = countChecked;
    }

    public boolean isCountReasonChecked() {
        return countReasonChecked;
    }

    public void setCountReasonChecked(boolean countReasonChecked) {
        this.countReasonChecked = countReasonChecked;
    }
}
