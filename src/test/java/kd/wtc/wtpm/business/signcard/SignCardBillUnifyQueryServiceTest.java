/*
 * Checks the default bill query of SignCardBillUnifyQueryService: it returns bills of the
 * requested statuses for the given files that have an entry belonging to the date range. An
 * entry's date is taken as its shift-belong date, so a pointtag can pull a date into the previous
 * day. Once per-file date ranges are set on the parameter, they take the place of the shared start
 * and end dates.
 */
package kd.wtc.wtpm.business.signcard;

import static kd.wtc.wtpm.business.signcard.SupSignTestData.day;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.bill.BillQueryParam;
import kd.wtc.wtbs.common.bill.SupSignBillQueryParam;

public class SignCardBillUnifyQueryServiceTest {

    private static Set<Long> ids(List<DynamicObject> bills) {
        return bills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());
    }

    @Test
    public void billsOfTheStatusWithAnEntryBelongingToTheRangeOfTheirFile() {
        SupSignTestData first = new SupSignTestData("Jiang");
        SupSignTestData second = new SupSignTestData("Shen");
        long may10 = first.bill("C", "2024-05-10").getLong("id");
        DynamicObject june1Night = first.bill("C", "2024-06-01");
        // With pointtag "E" the 06-01 entry belongs to 05-31, so this bill falls inside May even
        // though its sign date is in June.
        june1Night.getDynamicObjectCollection("entryentity").get(0).set("pointtag", "E");
        new HRBaseServiceHelper("wtpm_supsignpc").updateDataOne(june1Night);
        // Excluded by its status B; the 06-02 bill below is excluded by its date.
        first.bill("B", "2024-05-12");
        first.bill("C", "2024-06-02");
        long otherFile = second.bill("C", "2024-05-11").getLong("id");

        SupSignBillQueryParam param = new SupSignBillQueryParam();
        param.setAttFileBoIds(Set.of(first.boid, second.boid));
        param.setBillStatus(Set.of("C"));
        param.setStartDate(day("2024-05-01"));
        param.setEndDate(day("2024-05-31"));
        SignCardBillUnifyQueryService service = new SignCardBillUnifyQueryService(param);
        // All three C bills whose entries fall in May come back, from both files.
        assertEquals(Set.of(may10, june1Night.getLong("id"), otherFile), ids(service.getBillOfDefault(param)));

        param.setBillQueryDateRangeParamList(List.of(new BillQueryParam.BillQueryDateRangeParam(first.boid, day("2024-05-01"),
                day("2024-05-15"))));
        // With only the first file given a range of 05-01 to 05-15, the 05-31 bill and the second
        // file's bill both drop out.
        assertEquals(Set.of(may10), ids(service.getBillOfDefault(param)));
    }
}
