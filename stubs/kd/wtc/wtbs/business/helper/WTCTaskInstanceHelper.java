/* Stand-in for the platform's task registry: the tasks of category c are kept in entity "c" + "task" (wtpm_supsign: wtpm_supsigntask). */
package kd.wtc.wtbs.business.helper;

import kd.wtc.wtbs.business.task.repository.WTCTaskRepository;

public class WTCTaskInstanceHelper {

    private WTCTaskInstanceHelper() {
    }

    public static WTCTaskRepository getRepository(String category) {
        return new WTCTaskRepository(category + "task");
    }
}
