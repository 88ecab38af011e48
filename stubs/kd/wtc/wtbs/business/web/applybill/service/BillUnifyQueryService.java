/*
 * Stand-in for the platform's unified bill query: the default query loads the bills of the asked
 * attendance files with the asked properties into result; a bill kind's service filters them.
 */
package kd.wtc.wtbs.business.web.applybill.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.bill.BillQueryEnum;
import kd.wtc.wtbs.common.bill.BillQueryParam;
import kd.wtc.wtbs.common.bill.SupSignBillQueryParam;

public class BillUnifyQueryService {

    protected DynamicObject[] result = new DynamicObject[0];

    public BillUnifyQueryService(BillQueryEnum billQueryEnum, SupSignBillQueryParam param) {
    }

    public void defaultQuery(BillQueryParam param, HRBaseServiceHelper service) {
        QFilter filter = new QFilter("id", "is not null", null);
        if (param.getAttFileBoIds() != null) {
            filter.and("attfile", "in", param.getAttFileBoIds());
        }
        result = service.query(String.join(",", param.getQueryProps()), filter.toArray());
    }

    /**
     * The bills of the asked statuses (all when none are asked).
     */
    public List<DynamicObject> filterByBillStatus(List<DynamicObject> bills, BillQueryParam param) {
        return bills.stream().filter(bill -> param.getBillStatus() == null || param.getBillStatus().contains(bill.getString("billstatus")))
                .collect(Collectors.toList());
    }

    public List<DynamicObject> getBillOfDefault(BillQueryParam param) {
        return Arrays.asList(result);
    }
}
