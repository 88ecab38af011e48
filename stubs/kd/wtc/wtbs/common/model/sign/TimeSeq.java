/* Stand-in for the platform's take-card time sequence: the take-card modes and the windows (minutes) before and after the start and end points. */
package kd.wtc.wtbs.common.model.sign;

public class TimeSeq {

    private Integer timeSeq;
    private Integer startBeforeScope;
    private Integer startAfterScope;
    private String startTakeCardRule;
    private String startTakeCardSameLen;
    private Integer endBeforeScope;
    private Integer endAfterScope;
    private String endTakeCardRule;
    private String endTakeCardSameLen;

    public Integer getTimeSeq() {
        return timeSeq;
    }

    public void setTimeSeq(Integer timeSeq) {
        this.timeSeq = timeSeq;
    }

    public Integer getStartBeforeScope() {
        return startBeforeScope;
    }

    public void setStartBeforeScope(Integer startBeforeScope) {
        this.startBeforeScope = startBeforeScope;
    }

    public Integer getStartAfterScope() {
        return startAfterScope;
    }

    public void setStartAfterScope(Integer startAfterScope) {
        this.startAfterScope = startAfterScope;
    }

    public String getStartTakeCardRule() {
        return startTakeCardRule;
    }

    public void setStartTakeCardRule(String startTakeCardRule) {
        this.startTakeCardRule = startTakeCardRule;
    }

    public String getStartTakeCardSameLen() {
        return startTakeCardSameLen;
    }

    public void setStartTakeCardSameLen(String startTakeCardSameLen) {
        this.startTakeCardSameLen = startTakeCardSameLen;
    }

    public Integer getEndBeforeScope() {
        return endBeforeScope;
    }

    public void setEndBeforeScope(Integer endBeforeScope) {
        this.endBeforeScope = endBeforeScope;
    }

    public Integer getEndAfterScope() {
        return endAfterScope;
    }

    public void setEndAfterScope(Integer endAfterScope) {
        this.endAfterScope = endAfterScope;
    }

    public String getEndTakeCardRule() {
        return endTakeCardRule;
    }

    public void setEndTakeCardRule(String endTakeCardRule) {
        this.endTakeCardRule = endTakeCardRule;
    }

    public String getEndTakeCardSameLen() {
        return endTakeCardSameLen;
    }

    public void setEndTakeCardSameLen(String endTakeCardSameLen) {
        this.endTakeCardSameLen = endTakeCardSameLen;
    }
}
