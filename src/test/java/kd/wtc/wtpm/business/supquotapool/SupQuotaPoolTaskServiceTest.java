/*
 * Checks the supplementary quota pool task service. The first test covers how it turns single
 * belong-days of attendance checks into date ranges shared by several files. The second covers how
 * a recount over a given period and set of employees rewrites a pool's used count. That test
 * builds its employee, file and bills through SupSignTestData and reads the resulting pool
 * straight from the pool entity.
 */
package kd.wtc.wtpm.business.supquotapool;

import static kd.wtc.wtpm.business.signcard.SupSignTestData.day;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;
import kd.wtc.wtpm.business.signcard.SupSignTestData;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;
import kd.wtc.wtpm.vo.suppleapply.AdDispatchTaskParam;
import kd.wtc.wtpm.vo.suppleapply.AdTriggerMatch;

public class SupQuotaPoolTaskServiceTest {

    private static AdCheckVo vo(long attFileId, long employeeId, String belongDate) {
        AdCheckVo vo = new AdCheckVo();
        vo.setAttFileId(attFileId);
        vo.setEmployeeId(employeeId);
        vo.setShiftBelongDate(day(belongDate));
        return vo;
    }

    @Test
    public void adjoiningDaysChainIntoOneRangeAndEqualRangesOfOthersMerge() {
        // The entries are out of date order (the 8th before the 3rd) and are wrapped in an
        // ArrayList, so the method gets a modifiable list.
        List<AdCheckVo> vos = new ArrayList<>(List.of(vo(1L, 11L, "2024-05-08"), vo(1L, 11L, "2024-05-03"),
                vo(1L, 11L, "2024-05-04"), vo(2L, 22L, "2024-05-03"), vo(2L, 22L, "2024-05-04")));
        List<AdTriggerMatch> matches = SupQuotaPoolTaskService.getSupInfoByAdjoinDate(vos);
        // Days 3 and 4 chain into a 3–4 run, which the result widens by one day on each side to
        // 2–5. Both files have that same range, so they share one match. Day 8 of file 1 stands
        // alone and starts on the 7th.
        assertEquals(2, matches.size());
        AdTriggerMatch shared = matches.stream().filter(match -> match.getAttFileIds().size() == 2).findFirst().get();
        assertEquals(day("2024-05-02"), shared.getStartDate());
        assertEquals(day("2024-05-05"), shared.getEndDate());
        assertEquals(Set.of(11L, 22L), shared.getEmployeeIds());
        AdTriggerMatch alone = matches.stream().filter(match -> match != shared).findFirst().get();
        assertEquals(day("2024-05-07"), alone.getStartDate());
        assertEquals(Set.of(1L), alone.getAttFileIds());
    }

    @Test
    public void cardMatchUpdateRecountsThePoolsOfTheEmployeesSupplementaryCards() {
        SupSignTestData data = new SupSignTestData("Xu");
        DynamicObject bill = data.bill("C", "2024-05-15");
        SignCardBatchService.genPunchCardByBillEntity(new DynamicObject[]{bill});
        // Only the first bill gets punch cards generated; the second is just created. The recount
        // below still gives a used count of 2, so both bills are counted.
        data.bill("C", "2024-05-16");

        AdDispatchTaskParam param = new AdDispatchTaskParam();
        param.setStartDate(day("2024-05-01"));
        param.setEndDate(day("2024-05-31"));
        param.setDataIds(Set.of(data.employeeId));
        SupQuotaPoolTaskService.updateQuotaPoolByCardMatch(param);
        DynamicObject pool = new HRBaseServiceHelper("wtpm_supquotapool").loadDynamicObject(new QFilter("attfile", "=", data.boid));
        assertEquals(2, pool.getInt("usedcount"));
        // The pool's range starts at the period's start, May 1, not at the first bill's day.
        assertEquals(day("2024-05-01"), pool.getDate("timescopebegin"));
    }
}
