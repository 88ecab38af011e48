/*
 * Loads supplementary sign-card bills through the shared bill query base and narrows the result by
 * bill status and by shift belong dates. The constructor first appends the fields the later
 * filters read, such as entry sign date and point tag. The base class then runs its default query
 * on the wtpm_supsignpc entity. getBillOfDefault takes the inherited result array, filters it by
 * status, and keeps only bills with at least one entry whose belong date lies in the requested
 * range.
 */
package kd.wtc.wtpm.business.signcard;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.applybill.service.BillUnifyQueryService;
import kd.wtc.wtbs.common.bill.BillQueryEnum;
import kd.wtc.wtbs.common.bill.BillQueryParam;
import kd.wtc.wtbs.common.bill.SupSignBillQueryParam;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;

public class SignCardBillUnifyQueryService extends BillUnifyQueryService {

    /**
     * Entity helper passed to the base default query.
     */
    private HRBaseServiceHelper service = new HRBaseServiceHelper("wtpm_supsignpc");

    /**
     * 补签卡单据查询服务，默认查询添加查询属性
     *
     * @param param
     */
    public SignCardBillUnifyQueryService(SupSignBillQueryParam param) {
        super(BillQueryEnum.AD, param);
        initBuildQFilter(param);
        defaultQuery(param);
    }

    protected final void initBuildQFilter(SupSignBillQueryParam param) {
    }

    protected final void defaultQuery(SupSignBillQueryParam param) {
        // Entry sign date and point tag must be loaded here because isInRange derives each entry's
        // belong date from them.
        param.appendQueryProp("billstatus", BillQueryEnum.AD.getIsNotTrip(), "attfile",
                "entryentity.signdate", "entryentity.pointtag", "entryentity.cancelstatus");
        super.defaultQuery(param, service);
    }

    @Override
    public List<DynamicObject> getBillOfDefault(BillQueryParam param) {
        List<DynamicObject> billDys = Arrays.stream(result).collect(Collectors.toList());
        // 业务定制-单据状态筛选
        List<DynamicObject> filterBillDys = super.filterByBillStatus(billDys, param);
        // 业务定制筛选
        return filterByDateRange(filterBillDys, param);
    }

    private List<DynamicObject> filterByDateRange(List<DynamicObject> billDys, BillQueryParam param) {
        List<BillQueryParam.BillQueryDateRangeParam> billQueryDateRangeParamList = param.getBillQueryDateRangeParamList();
        List<DynamicObject> resultDys = Lists.newArrayListWithExpectedSize(billDys.size());
        // Empty input returns a new empty list.
        if (WTCCollections.isEmpty(billDys)) {
            return resultDys;
        }
        // Without per-file ranges, the global start and end dates apply only when both are set.
        // Otherwise every status-filtered bill is returned unchanged.
        if (WTCCollections.isEmpty(billQueryDateRangeParamList)) {
            if (param.getStartDate() != null && param.getEndDate() != null) {
                // 按时间范围筛选：分录中任一班次归属日期落在时间范围内
                for (DynamicObject adBillDy : billDys) {
                    if (isInRange(adBillDy, param.getStartDate(), param.getEndDate())) {
                        resultDys.add(adBillDy);
                    }
                }
                return resultDys;
            }
            return billDys;
        }
        // With per-file ranges, bills are grouped by their attfile id and each range is applied
        // only to bills of its own file. Bills whose file has no range param are dropped.
        Map<Long, List<DynamicObject>> billMap = billDys.stream().collect(Collectors.groupingBy(item -> WTCDynamicObjectUtils.getBaseDataId(item, "attfile")));
        for (BillQueryParam.BillQueryDateRangeParam dateRangeParam : billQueryDateRangeParamList) {
            Long attFileBoId = dateRangeParam.getAttFileBoId();
            List<DynamicObject> billOfBoIds = billMap.get(attFileBoId);
            if (WTCCollections.isEmpty(billOfBoIds)) {
                continue;
            }
            for (DynamicObject dy : billOfBoIds) {
                if (isInRange(dy, dateRangeParam.getStartDate(), dateRangeParam.getEndDate())) {
                    resultDys.add(dy);
                }
            }
        }
        return resultDys;
    }

    private boolean isInRange(DynamicObject adBillDy, Date startDate, Date endDate) {
        // A bill matches when any entry's belong date falls between start and end according to
        // WTCDateUtils.betweenDay. Entries without a sign date give a null belong date and are
        // ignored.
        DynamicObjectCollection entryColl = adBillDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryDy : entryColl) {
            Date belongDate = SignCardCommonService.getShiftBelongDate(entryDy);
            if (belongDate != null && WTCDateUtils.betweenDay(belongDate, startDate, endDate)) {
                return true;
            }
        }
        return false;
    }
}
