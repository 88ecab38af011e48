/*
 * Works out the date window for a sign-card limitation period and looks up people's attendance
 * periods. TIME_RANGE_FUN keys a range code to a pair of functions that give the begin and end
 * date. getTimeScope picks the pair by code and applies both to one date. getPerAttPeriods hands
 * the person-to-dates map to BillAttFileService, turns an empty result into null and logs it. The
 * map is immutable and the class has only static members, so no state changes between calls.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.service;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.Tuple;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtbs.business.web.billservice.attfile.BillAttFileService;
import kd.wtc.wtbs.common.model.period.PeriodBillCheckResult;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.ImmutableMap;
import kd.wtc.wtpm.enums.TimeRangeEnum;
import kd.wtc.wtpm.vo.suppleapply.FunctionTuple;

/**
 * 限制周期服务 按月,按周, week case month
 */
public class LimitationRangeService {

    /**
     * Handed to getBillPeriodKeyInfoLog so that the period query summary is written to this
     * class's log.
     */
    private static final Log LOG = LogFactory.getLog(LimitationRangeService.class);

    /**
     * 私有构造器
     */
    private LimitationRangeService() {

    }

    /**
     * 按周，按月，按季，按年 的计算规则，(以日期为初始日期)
     */
    public static final Map<String, FunctionTuple<Date, Date>> TIME_RANGE_FUN =
            ImmutableMap.of(TimeRangeEnum.WEEK.getCode(), new FunctionTuple<>(WTCDateUtils::getBeginDayOfWeek, WTCDateUtils::getEndDayOfWeek),
                    TimeRangeEnum.MONTH.getCode(), new FunctionTuple<>(WTCDateUtils::getBeginDayOfMonth, WTCDateUtils::getEndDayOfMonth),
                    TimeRangeEnum.QUARTER.getCode(), new FunctionTuple<>(WTCDateUtils::getStartDayOfQuarter, WTCDateUtils::getEndDayOfQuarter),
                    TimeRangeEnum.YEAR.getCode(), new FunctionTuple<>(WTCDateUtils::getBeginDayOfYear, WTCDateUtils::getEndDayOfYear));

    /**
     * 查询人员的考勤周期
     *
     * @param needQueryPeriodPersonMap 人员及需查询的日期
     * @return 查询结果
     */
    public static PeriodBillCheckResult getPerAttPeriods(Map<Long, List<LocalDate>> needQueryPeriodPersonMap) {
        // The service answers with an Optional; an empty one becomes null below, so callers must
        // null-check the returned result.
        Optional<PeriodBillCheckResult> periodBillCheckResultOptional =
                BillAttFileService.getInstance().getPerAttPeriods(needQueryPeriodPersonMap);
        PeriodBillCheckResult periodBillCheckResult = periodBillCheckResultOptional.orElse(null);
        // Logging runs before the return even when the result is null.
        BillAttFileService.getBillPeriodKeyInfoLog(periodBillCheckResult, LOG);
        return periodBillCheckResult;
    }

    /**
     * 已知某个日期，获取某个补签规则（周，月，季，年）的开始以及结束时间
     *
     * @param countSco 配置的补签规则限制日期范围
     * @param signDate 补签日期
     * @return 返回补签的日期范围
     */
    public static Tuple<Date, Date> getTimeScope(String countSco, Date signDate) {
        // Both ends stay null unless a non-null date and one of the four map keys are given; any
        // other code, or a null input, yields a Tuple of two nulls rather than an exception.
        Date rangeBeginDate = null;
        Date rangeEndDate = null;
        if (!CollectionUtils.isEmpty(TIME_RANGE_FUN) && signDate != null
                && countSco != null) {
            //函数tuple
            FunctionTuple<Date, Date> functionTuple = TIME_RANGE_FUN.get(countSco);
            if (functionTuple != null) {
                // Begin and end are each computed on their own from the same signDate; nothing
                // here checks their order.
                rangeBeginDate = functionTuple.getF1().apply(signDate);
                rangeEndDate = functionTuple.getF2().apply(signDate);
            }
        }
        return new Tuple<>(rangeBeginDate, rangeEndDate);
    }

}
