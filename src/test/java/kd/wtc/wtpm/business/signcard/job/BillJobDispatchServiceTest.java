/*
 * Drives BillJobDispatchService.dispatchBillTask end to end with two task classes and reads back
 * what they store: punch cards generated for a sign-card application, and the used count of the
 * supplementary quota pool after entries are counted and then uncounted. Each test builds its rows
 * through SupSignTestData and packs the task class, operation type, ids and sync flag into an
 * AdDispatchTaskParam through param before dispatching.
 */
package kd.wtc.wtpm.business.signcard.job;

import static kd.wtc.wtpm.business.signcard.SupSignTestData.day;
import static kd.wtc.wtpm.business.signcard.SupSignTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;
import kd.wtc.wtpm.business.signcard.SupSignTestData;
import kd.wtc.wtpm.vo.suppleapply.AdDispatchTaskParam;

public class BillJobDispatchServiceTest {

    /**
     * Only the task's fully qualified class name travels in the parameter, not the Class object;
     * the id set is passed as given.
     */
    private static AdDispatchTaskParam param(Class<? extends AdBillTask> task, String opType, Set<Long> dataIds, boolean sync) {
        AdDispatchTaskParam param = new AdDispatchTaskParam();
        param.setClassName(task.getName());
        param.setOpType(opType);
        param.setDataIds(dataIds);
        param.setSync(sync);
        return param;
    }

    @Test
    public void scheduledJobGeneratesThePunchCardsOfASignCardApplication() {
        SupSignTestData data = new SupSignTestData("Han");
        // The list row ties the application, the employee, the attendance file (its boid used for
        // both attfile and attfilev) and a sign info of 9 * 3600 = 32400 seconds, 09:00, on the
        // date.
        DynamicObject apply = save("wtpm_signcardapply", "billno", "SC-1");
        DynamicObject info = save("wtpm_supsigninfo", "signdate", day("2024-05-07"), "suppleworktime", 9 * 3600);
        DynamicObject row = save("wtpm_signcardlist", "billid", apply, "employee", data.employeeId, "attfile", data.boid,
                "attfilev", data.boid, "supsigninfo", info);

        // The ids handed over are application ids, yet the card is then loaded by the list row's
        // id, so the generated card is expected to share the row's primary key.
        BillJobDispatchService.dispatchBillTask(param(SignCardGenPunchCardTask.class, "audit",
                new HashSet<>(Collections.singleton(apply.getLong("id"))), false));
        DynamicObject card = new HRBaseServiceHelper("wtpm_signcard").loadSingle(row.getLong("id"));
        assertNotNull(card);
        // The card's attfilebo must carry the file's boid.
        assertEquals(data.boid, card.getLong("attfilebo"));
    }

    @Test
    public void signCardCountingRecountsThePoolOfTheEntriesTheJobIsGiven() {
        // The count calculation type "2" is set for this test alone; the finally block puts it
        // back to null so it does not reach other tests.
        SupSignTestData.supCountCalType("2");
        try {
            SupSignTestData data = new SupSignTestData("Cao");
            DynamicObject bill = data.bill("C", "2024-05-13", "2024-05-14");
            // Generating the punch cards first creates signcard rows whose ids are the bill's
            // entry ids, which is why those entry ids can be given to the pool task and used to
            // load cards.
            SignCardBatchService.genPunchCardByBillEntity(new DynamicObject[]{bill});
            long firstEntry = bill.getDynamicObjectCollection("entryentity").get(0).getLong("id");
            long secondEntry = bill.getDynamicObjectCollection("entryentity").get(1).getLong("id");

            // Operation type "1" over both entries counts them, so the file's pool ends with
            // usedcount 2.
            BillJobDispatchService.dispatchBillTask(param(SignCardOpUpdatePoolTask.class, "1",
                    new HashSet<>(Set.of(firstEntry, secondEntry)), false));
            HRBaseServiceHelper pools = new HRBaseServiceHelper("wtpm_supquotapool");
            QFilter ofFile = new QFilter("attfile", "=", data.boid);
            assertEquals(2, pools.loadDynamicObject(ofFile).getInt("usedcount"));

            // After the second card's status is set to "0", type "0" run synchronously for that
            // entry alone recounts the pool: 2 - 1 = 1 used.
            SupSignTestData.update(new HRBaseServiceHelper("wtpm_signcard").loadSingle(secondEntry), "status", "0");
            BillJobDispatchService.dispatchBillTask(param(SignCardOpUpdatePoolTask.class, "0",
                    new HashSet<>(Set.of(secondEntry)), true));
            assertEquals(1, pools.loadDynamicObject(ofFile).getInt("usedcount"));
        } finally {
            SupSignTestData.supCountCalType(null);
        }
    }
}
