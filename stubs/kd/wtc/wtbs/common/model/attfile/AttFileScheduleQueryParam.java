/*
 * Stand-in for the platform's schedule query: which files, and the date range the rows must touch.
 * Whether references are loaded makes no difference to the in-memory store.
 */
package kd.wtc.wtbs.common.model.attfile;

import java.util.Date;
import java.util.Set;

public class AttFileScheduleQueryParam {

    private Set<Long> fileBoIdSet;
    private Date startDate;
    private Date endDate;
    private Boolean load;

    public Set<Long> getFileBoIdSet() {
        return fileBoIdSet;
    }

    public void setFileBoIdSet(Set<Long> fileBoIdSet) {
        this.fileBoIdSet = fileBoIdSet;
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

    public void setLoad(Boolean load) {
        this.load = load;
    }
}
