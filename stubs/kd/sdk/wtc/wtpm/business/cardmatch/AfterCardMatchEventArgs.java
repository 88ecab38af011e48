/* Stand-in for the platform SDK's arguments after card matching: the task, and the multi-cards a plugin hands back by file BO id and shift day. */
package kd.sdk.wtc.wtpm.business.cardmatch;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import kd.sdk.wtc.wtpm.model.cardmatch.CardMatchTaskVoExt;
import kd.sdk.wtc.wtpm.model.cardmatch.MultiCardExt;

public class AfterCardMatchEventArgs {

    private final CardMatchTaskVoExt taskVoExt;
    private final Map<Long, Map<LocalDate, MultiCardExt>> mulTiCardExtMap = new HashMap<>();

    public AfterCardMatchEventArgs(CardMatchTaskVoExt taskVoExt) {
        this.taskVoExt = taskVoExt;
    }

    public CardMatchTaskVoExt getTaskVoExt() {
        return taskVoExt;
    }

    public Map<Long, Map<LocalDate, MultiCardExt>> getMulTiCardExtMap() {
        return mulTiCardExtMap;
    }
}
