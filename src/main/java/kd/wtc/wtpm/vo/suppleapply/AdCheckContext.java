/*
 * Carries the state shared by one run of supplement pre-checks: the items under check, the
 * operation keys, bill type and app that started the run, and the id sets that earlier checks
 * leave for later ones. No field is initialised, so every reference stays null and checkReason
 * stays false until a setter runs. A check that reads ruleIdSet, timeSetIdSet or countSetIdSet
 * before the check that fills it sees null, so the order in which checks run matters.
 */
package kd.wtc.wtpm.vo.suppleapply;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;

/**
 * 补签校验上下文：同一批校验项共用，前面的校验服务把后面要用的数据放在这里
 */
public class AdCheckContext {

    /**
     * The items under check. Each item keeps its own pass flag and messages, so one failing item
     * does not stop the others.
     */
    private List<AdCheckVo> adCheckVoList;
    /**
     * 触发计算的操作，如audit、card_match
     */
    private String opKey;
    /**
     * 表单上执行的操作
     */
    private String formOpKey;
    /**
     * Bill type of this run. Its checkPerm flag tells whether per-file permission checks apply to
     * the run.
     */
    private SignCardBillTypeEnum billType;
    private String appId;
    /**
     * 所有校验项的最早、最晚归属日期
     */
    private Tuple<Date, Date> billMaxDateRange;
    /**
     * 补签规则boid，由计划校验放入
     */
    private Set<Long> ruleIdSet;
    /**
     * 补签时间设置id，由规则校验放入
     */
    private Set<Long> timeSetIdSet;
    /**
     * 次数设置id，由规则校验放入
     */
    private Set<Long> countSetIdSet;
    /**
     * Whether the reason check is enabled for this run. It is a primitive, so it is false unless
     * set.
     */
    private boolean checkReason;

    public List<AdCheckVo> getAdCheckVoList() {
        return adCheckVoList;
    }

    public void setAdCheckVoList(List<AdCheckVo> adCheckVoList) {
        this.adCheckVoList = adCheckVoList;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public String getFormOpKey() {
        return formOpKey;
    }

    public void setFormOpKey(String formOpKey) {
        this.formOpKey = formOpKey;
    }

    public SignCardBillTypeEnum getBillType() {
        return billType;
    }

    public void setBillType(SignCardBillTypeEnum billType) {
        this.billType = billType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * A tuple of the earliest and latest date. For example, items dated 2024-03-04, 2024-03-10 and
     * 2024-03-06 give (2024-03-04, 2024-03-10).
     */
    public Tuple<Date, Date> getBillMaxDateRange() {
        return billMaxDateRange;
    }

    public void setBillMaxDateRange(Tuple<Date, Date> billMaxDateRange) {
        this.billMaxDateRange = billMaxDateRange;
    }

    /**
     * Returns null until setRuleIdSet has run. A caller reading it must either run after the check
     * that fills it or handle null.
     */
    public Set<Long> getRuleIdSet() {
        return ruleIdSet;
    }

    public void setRuleIdSet(Set<Long> ruleIdSet) {
        this.ruleIdSet = ruleIdSet;
    }

    public Set<Long> getTimeSetIdSet() {
        return timeSetIdSet;
    }

    public void setTimeSetIdSet(Set<Long> timeSetIdSet) {
        this.timeSetIdSet = timeSetIdSet;
    }

    public Set<Long> getCountSetIdSet() {
        return countSetIdSet;
    }

    public void setCountSetIdSet(Set<Long> countSetIdSet) {
        this.countSetIdSet = countSetIdSet;
    }

    public boolean isCheckReason() {
        return checkReason;
    }

    public void setCheckReason(boolean checkReason) {
        this.checkReason = checkReason;
    }
}
