/* Stand-in for the platform SDK's arguments before the hand-over of punches: the task, the match day, the next range's punches, and the plugin's decision (no hand-over unless set). */
package kd.sdk.wtc.wtpm.business.cardmatch;

import java.util.List;

import kd.sdk.wtc.wtpm.model.cardmatch.CardMatchTaskVoExt;
import kd.sdk.wtc.wtpm.model.cardmatch.CardMatchVoExt;
import kd.sdk.wtc.wtpm.model.cardmatch.SignCardExt;

public class BeforeCardMatchIntersectionEventArgs {

    private final CardMatchTaskVoExt taskVoExt;
    private final CardMatchVoExt matchVoExt;
    private final List<SignCardExt> signCardExtList;
    private boolean needIntersection;

    public BeforeCardMatchIntersectionEventArgs(CardMatchTaskVoExt taskVoExt, CardMatchVoExt matchVoExt, List<SignCardExt> signCardExtList) {
        this.taskVoExt = taskVoExt;
        this.matchVoExt = matchVoExt;
        this.signCardExtList = signCardExtList;
    }

    public CardMatchTaskVoExt getTaskVoExt() {
        return taskVoExt;
    }

    public CardMatchVoExt getMatchVoExt() {
        return matchVoExt;
    }

    public List<SignCardExt> getSignCardExtList() {
        return signCardExtList;
    }

    public boolean isNeedIntersection() {
        return needIntersection;
    }

    public void setNeedIntersection(boolean needIntersection) {
        this.needIntersection = needIntersection;
    }
}
