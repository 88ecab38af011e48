/*
 * Checks two calls of the supplementary quota pool helper against the store: lookup by sign, which
 * must leave out pools marked invalid, and batch removal by attfile, date and reason. Each test
 * saves its pools through the helper's own save call. It then reads them back either through the
 * helper or straight from the pool entity, so a pool missing from that direct read has been
 * removed, not just marked invalid.
 */
package kd.wtc.wtpm.business.supquotapool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;

public class SupQuotaPoolHelperTest {

    /**
     * Reads the pool entity directly, without any of the helper's filters, so the tests can see
     * every stored pool.
     */
    private static final HRBaseServiceHelper POOLS = new HRBaseServiceHelper("wtpm_supquotapool");

    private static Date day(String text) {
        return WTCDateUtils.str2Date(text, "yyyy-MM-dd");
    }

    private static long savePool(String sign, long attFileBoId, long reasonId, String begin, String end, boolean valid) {
        DynamicObject pool = SupQuotaPoolHelper.genEmptyPoolDy();
        pool.set("sign", sign);
        pool.set("attfile", attFileBoId);
        pool.set("reason", reasonId);
        pool.set("timescopebegin", day(begin));
        pool.set("timescopeend", day(end));
        pool.set("isvalid", valid);
        SupQuotaPoolHelper.updateSupQuotaPool(Collections.singletonList(pool));
        // The id is read from the same object after the save, so the tests rely on genEmptyPoolDy
        // or updateSupQuotaPool having filled it in.
        return pool.getLong("id");
    }

    private static Set<Long> poolIds(long attFileBoId) {
        // There is no isvalid filter here, so pools marked invalid are still listed and only
        // removed pools drop out.
        return Arrays.stream(POOLS.loadDynamicObjectArray(new QFilter("attfile", "=", attFileBoId).toArray()))
                .map(pool -> pool.getLong("id")).collect(Collectors.toSet());
    }

    @Test
    public void queryBySignsKeepsValidPoolsOnly() {
        long valid = savePool("1001_2024-05", 1001L, 0L, "2024-05-01", "2024-05-31", true);
        savePool("1001_2024-06", 1001L, 0L, "2024-06-01", "2024-06-30", false);

        // The June pool is saved invalid, so only the May sign comes back as a key, mapped to the
        // valid pool.
        Map<String, DynamicObject> pools = SupQuotaPoolHelper.queryBySigns(Sets.newHashSet("1001_2024-05", "1001_2024-06"));
        assertEquals(Collections.singleton("1001_2024-05"), pools.keySet());
        assertEquals(valid, pools.get("1001_2024-05").getLong("id"));
        assertTrue(SupQuotaPoolHelper.queryBySigns(Sets.newHashSet("no such sign")).isEmpty());
    }

    @Test
    public void invalidByAttFileIdAndDateBatchDeletesCoveringPoolsOfTheGivenReasons() {
        savePool("a", 2001L, 11L, "2024-05-01", "2024-05-31", true);
        savePool("b", 2001L, 0L, "2024-05-01", "2024-05-31", true);
        long otherReason = savePool("c", 2001L, 12L, "2024-05-01", "2024-05-31", true);
        long otherMonth = savePool("d", 2001L, 11L, "2024-06-01", "2024-06-30", true);
        long excluded = savePool("e", 2001L, 11L, "2024-05-01", "2024-05-31", true);
        long invalid = savePool("f", 2001L, 11L, "2024-05-01", "2024-05-31", false);
        long otherFile = savePool("g", 2002L, 11L, "2024-05-01", "2024-05-31", true);

        Map<Long, Set<Date>> signDates = new HashMap<>();
        signDates.put(2001L, Sets.newHashSet(day("2024-05-03"), day("2024-05-31")));
        Map<Long, Set<Long>> reasons = new HashMap<>();
        reasons.put(2001L, Sets.newHashSet(11L));
        // File 2002 is passed in but has no entry in either map, so its pool g stays.
        SupQuotaPoolHelper.invalidByAttFileIdAndDateBatch(Arrays.asList(2001L, 2002L), signDates, Sets.newHashSet(excluded), reasons);

        // Of file 2001's pools, only a and b go. c has reason 12, d covers June rather than the
        // given May dates, e's id is passed as excluded and f is already invalid. b goes too,
        // although its reason 0 is not in the set {11}.
        assertEquals(Sets.newHashSet(otherReason, otherMonth, excluded, invalid), poolIds(2001L));
        assertEquals(Collections.singleton(otherFile), poolIds(2002L));
    }
}
