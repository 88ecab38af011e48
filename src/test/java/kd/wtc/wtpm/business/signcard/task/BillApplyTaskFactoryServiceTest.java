package kd.wtc.wtpm.business.signcard.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BillApplyTaskFactoryServiceTest {

    @Test
    public void batchBillMapsToTheSupSignTaskEntities() {
        String category = BillApplyTaskFactoryService.getTaskCategory("wtpm_supsignbatch");
        assertEquals("wtpm_supsign", category);
        assertEquals("wtpm_supsigntask", BillApplyTaskFactoryService.getTaskEntityId(category));
        assertEquals("wtpm_supsigntasklog", BillApplyTaskFactoryService.getTaskLogEntityId(category));
        assertEquals("wtpm_supsigntaskdetail", BillApplyTaskFactoryService.getTaskDetailEntityId(category));
        assertEquals("wtpm_supsignexdetail", BillApplyTaskFactoryService.getExDetailEntityId(category));
        assertEquals("wtpm_supsignlist", BillApplyTaskFactoryService.getBillListEntityId(category));
    }

    @Test
    public void signCardApplyMapsToTheSignCardTaskEntities() {
        String category = BillApplyTaskFactoryService.getTaskCategory("wtpm_signcardapply");
        assertEquals("wtpm_signcard", category);
        assertEquals("wtpm_signcardtask", BillApplyTaskFactoryService.getTaskEntityId(category));
        assertEquals("wtpm_signcardtasklog", BillApplyTaskFactoryService.getTaskLogEntityId(category));
        assertEquals("wtpm_signcardtaskdetail", BillApplyTaskFactoryService.getTaskDetailEntityId(category));
        assertEquals("wtpm_signcardexdetail", BillApplyTaskFactoryService.getExDetailEntityId(category));
        assertEquals("wtpm_signcardlist", BillApplyTaskFactoryService.getBillListEntityId(category));
    }

    @Test
    public void unknownEntityOrCategoryGivesEmpty() {
        assertEquals("", BillApplyTaskFactoryService.getTaskCategory("wtpm_supsign"));
        assertEquals("", BillApplyTaskFactoryService.getTaskCategory(null));
        assertEquals("", BillApplyTaskFactoryService.getTaskLogEntityId(""));
        assertEquals("", BillApplyTaskFactoryService.getBillListEntityId(null));
    }
}
