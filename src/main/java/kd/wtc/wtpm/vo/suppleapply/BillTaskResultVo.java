/*
 * Counts the results of a batch apply task at two levels, attendance files and cards. The counts
 * are split into success, partial success, partial fail, all fail and not run, plus totals. Every
 * field starts at 0 and each setter takes an int that is autoboxed, so no field can become null
 * and the getters never return null. When there are no details, every count stays 0.
 */
package kd.wtc.wtpm.vo.suppleapply;

/**
 * 批量申请任务结果统计：人员档案数与补签卡数，无明细时均为0
 */
public class BillTaskResultVo {

    /**
     * Totals of files and of cards.
     */
    private Integer totalAttFile = 0;
    private Integer totalCard = 0;
    private Integer successAttFile = 0;
    private Integer successCard = 0;
    private Integer partSuccessAttFile = 0;
    private Integer partSuccessCard = 0;
    /**
     * partFailCard has no file-level counterpart. It is the only card count besides allFailCard
     * that records failure.
     */
    private Integer partFailCard = 0;
    private Integer allFailAttFile = 0;
    private Integer allFailCard = 0;
    private Integer notRunAttFile = 0;
    private Integer notRunCard = 0;

    public Integer getTotalAttFile() {
        return totalAttFile;
    }

    /**
     * Taking int rather than Integer means a null cannot be passed in, which keeps the non-null
     * guarantee of the getters.
     */
    public void setTotalAttFile(int totalAttFile) {
        this.totalAttFile = totalAttFile;
    }

    public Integer getTotalCard() {
        return totalCard;
    }

    public void setTotalCard(int totalCard) {
        this.totalCard = totalCard;
    }

    public void setSuccessAttFile(int successAttFile) {
        this.successAttFile = successAttFile;
    }

    public Integer getSuccessCard() {
        return successCard;
    }

    public void setSuccessCard(int successCard) {
        this.successCard = successCard;
    }

    public void setPartSuccessAttFile(int partSuccessAttFile) {
        this.partSuccessAttFile = partSuccessAttFile;
    }

    public Integer getPartSuccessCard() {
        return partSuccessCard;
    }

    public void setPartSuccessCard(int partSuccessCard) {
        this.partSuccessCard = partSuccessCard;
    }

    public Integer getPartFailCard() {
        return partFailCard;
    }

    public void setPartFailCard(int partFailCard) {
        this.partFailCard = partFailCard;
    }

    public void setAllFailAttFile(int allFailAttFile) {
        this.allFailAttFile = allFailAttFile;
    }

    public Integer getAllFailCard() {
        return allFailCard;
    }

    public void setAllFailCard(int allFailCard) {
        this.allFailCard = allFailCard;
    }

    public void setNotRunAttFile(int notRunAttFile) {
        this.notRunAttFile = notRunAttFile;
    }

    public Integer getNotRunCard() {
        return notRunCard;
    }

    public void setNotRunCard(int notRunCard) {
        this.notRunCard = notRunCard;
    }
}
