/* Stand-in for the platform's link of an attendance file version to its employee's assignment (empposorgrel) and the dates they share. */
package kd.wtc.wtbs.common.model.attfile;

import java.util.Date;

public class FileEmpPosOrgRelDto {

    private Long attFileId;
    private Long attFileBoId;
    private Long empPosOrgRel;
    private Date startDate;
    private Date endDate;

    public void setAttFileId(Long attFileId) {
        this.attFileId = attFileId;
    }

    public void setAttFileBoId(Long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }

    public Long getEmpPosOrgRel() {
        return empPosOrgRel;
    }

    public void setEmpPosOrgRel(Long empPosOrgRel) {
        this.empPosOrgRel = empPosOrgRel;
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
}
