/*
 * Stand-in for the platform's unified bill query parameter: the attendance files and bill statuses
 * asked for, the date range (or one range per file), and the bill properties to load.
 */
package kd.wtc.wtbs.common.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BillQueryParam {

    private Set<Long> attFileBoIds;
    private Set<String> billStatus;
    private Date startDate;
    private Date endDate;
    private List<BillQueryDateRangeParam> billQueryDateRangeParamList = new ArrayList<>();
    private final Set<String> queryProps = new LinkedHashSet<>(Arrays.asList("id"));

    public Set<Long> getAttFileBoIds() {
        return attFileBoIds;
    }

    public void setAttFileBoIds(Set<Long> attFileBoIds) {
        this.attFileBoIds = attFileBoIds;
    }

    public Set<String> getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(Set<String> billStatus) {
        this.billStatus = billStatus;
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

    public List<BillQueryDateRangeParam> getBillQueryDateRangeParamList() {
        return billQueryDateRangeParamList;
    }

    public void setBillQueryDateRangeParamList(List<BillQueryDateRangeParam> billQueryDateRangeParamList) {
        this.billQueryDateRangeParamList = billQueryDateRangeParamList;
    }

    public void appendQueryProp(String... props) {
        queryProps.addAll(Arrays.asList(props));
    }

    public Set<String> getQueryProps() {
        return queryProps;
    }

    public static class BillQueryDateRangeParam {

        private final Long attFileBoId;
        private final Date startDate;
        private final Date endDate;

        public BillQueryDateRangeParam(Long attFileBoId, Date startDate, Date endDate) {
            this.attFileBoId = attFileBoId;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public Long getAttFileBoId() {
            return attFileBoId;
        }

        public Date getStartDate() {
            return startDate;
        }

        public Date getEndDate() {
            return endDate;
        }
    }
}
