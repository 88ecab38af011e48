/*
 * Checks BillApplyTaskFactoryService's mapping from a batch screen's entity to its task category,
 * and from a category to its task, log, detail, exception-detail and list entity ids, each formed
 * as the category plus a fixed suffix. Names outside the mapping, such as a category passed as a
 * screen, null and the empty string, give the empty string.
 */
package kd.wtc.wtpm.business.signcard.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BillApplyTaskFactoryServiceTest {

    @Test
    public void eachBatchScreenMapsToTheEntitiesOfItsTaskCategory() {
        // Each pair holds a screen entity and its expected category; the loop derives the five ids
        // per category, so wtpm_supsign gives wtpm_supsigntask, wtpm_supsigntasklog and so on.
        String[][] screensAndCategories = {{"wtpm_supsignbatch", "wtpm_supsign"}, {"wtpm_signcardapply", "wtpm_signcard"}};
        for (String[] screenAndCategory : screensAndCategories) {
            String category = BillApplyTaskFactoryService.getTaskCategory(screenAndCategory[0]);
            assertEquals(screenAndCategory[1], category);
            assertEquals(category + "task", BillApplyTaskFactoryService.getTaskEntityId(category));
            assertEquals(category + "tasklog", BillApplyTaskFactoryService.getTaskLogEntityId(category));
            assertEquals(category + "taskdetail", BillApplyTaskFactoryService.getTaskDetailEntityId(category));
            assertEquals(category + "exdetail", BillApplyTaskFactoryService.getExDetailEntityId(category));
            assertEquals(category + "list", BillApplyTaskFactoryService.getBillListEntityId(category));
        }
    }

    @Test
    public void unknownEntityOrCategoryGivesEmpty() {
        // A category is not itself a screen, so it maps to empty.
        assertEquals("", BillApplyTaskFactoryService.getTaskCategory("wtpm_supsign"));
        assertEquals("", BillApplyTaskFactoryService.getTaskCategory(null));
        assertEquals("", BillApplyTaskFactoryService.getTaskLogEntityId(""));
        assertEquals("", BillApplyTaskFactoryService.getBillListEntityId(null));
    }
}
