/*
 * Executor of task category wtpm_match (bound in wtc-task-executors.properties): each sub-task of
 * a card-matching task goes to MatchService.cardMatch, which matches its files and reports the
 * sub-task's results itself.
 */
package kd.wtc.wtpm.business.cardmatch;

import kd.wtc.wtbs.business.task.executor.WTCShardingAbleTask;
import kd.wtc.wtbs.business.task.executor.WTCTaskParam;

public class CardMatchTaskExecutor extends WTCShardingAbleTask {

    @Override
    public void execute(WTCTaskParam taskParam) {
        new MatchService().cardMatch(taskParam);
    }
}
