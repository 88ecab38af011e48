/*
 * Stand-in for the platform's attendance-file query. Unless cleared, a query takes the versions in
 * use (usablestatus "0"), of normal attendance status, valid on the dates it is given; a null date,
 * as the no-argument form leaves both, leaves that side open.
 */
package kd.wtc.wtbs.common.model.attfile;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;

public class AttFileQueryParam {

    /**
     * The fields a caller needs of a file version.
     */
    public static String baseProperties = "id,boid,employee,org,affiliateadminorg,atttag,startdate,enddate,bsed,bsled,usablestatus";

    private Date startDate;
    private Date endDate;
    private Set<Long> setBoIds;
    private Set<Long> boDelSetIds;
    private Long employeeId;
    private Long orgId;
    private Set<Long> affiliateAdminOrgSetIds;
    private Object attStatus = AttStatusEnum.ATT_NORMAL.getCode();
    private Set<String> usableStatus = Collections.singleton("0");
    private Boolean authCheck = Boolean.TRUE;
    private Boolean beCurrent = Boolean.FALSE;
    private String properties;
    private QFilter qFilter;

    public AttFileQueryParam() {
    }

    public AttFileQueryParam(Date date) {
        this(date, date);
    }

    public AttFileQueryParam(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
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

    public Set<Long> getSetBoIds() {
        return setBoIds;
    }

    public void setSetBoIds(Set<Long> setBoIds) {
        this.setBoIds = setBoIds;
    }

    public Set<Long> getBoDelSetIds() {
        return boDelSetIds;
    }

    public void setBoDelSetIds(Set<Long> boDelSetIds) {
        this.boDelSetIds = boDelSetIds;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Set<Long> getAffiliateAdminOrgSetIds() {
        return affiliateAdminOrgSetIds;
    }

    public void setAffiliateAdminOrgSetIds(Set<Long> affiliateAdminOrgSetIds) {
        this.affiliateAdminOrgSetIds = affiliateAdminOrgSetIds;
    }

    public Object getAttStatus() {
        return attStatus;
    }

    public void setAttStatus(Object attStatus) {
        this.attStatus = attStatus;
    }

    public Set<String> getUsableStatus() {
        return usableStatus;
    }

    public void setUsableStatus(Set<String> usableStatus) {
        this.usableStatus = usableStatus;
    }

    /**
     * The stand-in's user may see every file, so the check passes whatever it is set to.
     */
    public void setAuthCheck(Boolean authCheck) {
        this.authCheck = authCheck;
    }

    public Boolean getBeCurrent() {
        return beCurrent;
    }

    public void setBeCurrent(Boolean beCurrent) {
        this.beCurrent = beCurrent;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    /**
     * A filter of the caller's, and-ed with the others; the one set is handed back, so conditions
     * and-ed onto it apply too.
     */
    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }
}
