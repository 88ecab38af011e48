/*
 * Stand-in for the platform's task concurrency control over keys (such as attendance file BO ids)
 * of one kind, kept in the store (wtbs_concurrencyctrl: type, keyid, taskid, subtaskid). A sub-task
 * takes the keys no other sub-task holds; the held ones are answered as running elsewhere.
 */
package kd.wtc.wtbs.business.task.concurrencyctrl;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TaskConcurrencyCtrlHelper {

    private static final TaskConcurrencyCtrlHelper INSTANCE = new TaskConcurrencyCtrlHelper();

    private final HRBaseServiceHelper locks = new HRBaseServiceHelper("wtbs_concurrencyctrl");

    public static TaskConcurrencyCtrlHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the free keys for the sub-task and returns the keys another sub-task holds.
     */
    public synchronized Set<Long> getRunningKeyList(String type, List<Long> keys, Long taskId, Long subTaskId) {
        Set<Long> running = Arrays.stream(locks.queryOriginalArray("keyid", new QFilter[]{new QFilter("type", "=", type),
                new QFilter("keyid", "in", keys), new QFilter("subtaskid", "!=", subTaskId)}))
                .map(lock -> lock.getLong("keyid")).collect(Collectors.toSet());
        DynamicObject[] taken = keys.stream().filter(key -> !running.contains(key)).map(key -> {
            DynamicObject lock = locks.generateEmptyDynamicObject();
            lock.set("type", type);
            lock.set("keyid", key);
            lock.set("taskid", taskId);
            lock.set("subtaskid", subTaskId);
            return lock;
        }).toArray(DynamicObject[]::new);
        locks.save(taken);
        return running;
    }

    public synchronized void deleteBySubTaskIds(String type, List<Long> subTaskIds) {
        locks.deleteByFilter(new QFilter[]{new QFilter("type", "=", type), new QFilter("subtaskid", "in", subTaskIds)});
    }
}
