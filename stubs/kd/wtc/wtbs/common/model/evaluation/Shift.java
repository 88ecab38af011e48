/*
 * Stand-in for the platform's shift model of the evaluation service: one shift version with its
 * details (work periods) and its take-card rule. The search window of a day runs from the first
 * detail's start to the last detail's end.
 */
package kd.wtc.wtbs.common.model.evaluation;

import java.util.ArrayList;
import java.util.List;

import kd.wtc.wtbs.common.model.sign.TakeCardRule;

public class Shift {

    private Long id;
    private String name;
    private boolean off;
    private boolean offNonPlan;
    private String oneCardType;
    private TakeCardRule takeCardRule;
    private List<ShiftDetail> shiftDetailList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOff() {
        return off;
    }

    public void setOff(boolean off) {
        this.off = off;
    }

    public boolean getOffNonPlan() {
        return offNonPlan;
    }

    public void setOffNonPlan(boolean offNonPlan) {
        this.offNonPlan = offNonPlan;
    }

    public String getOneCardType() {
        return oneCardType;
    }

    public void setOneCardType(String oneCardType) {
        this.oneCardType = oneCardType;
    }

    public TakeCardRule getTakeCardRule() {
        return takeCardRule;
    }

    public void setTakeCardRule(TakeCardRule takeCardRule) {
        this.takeCardRule = takeCardRule;
    }

    public List<ShiftDetail> getShiftDetailList() {
        return shiftDetailList;
    }

    public String getFirstRefStartDay() {
        return shiftDetailList.isEmpty() ? null : shiftDetailList.get(0).getRefStartDay();
    }

    public int getFirstShiftStartDate() {
        return shiftDetailList.isEmpty() ? 0 : shiftDetailList.get(0).getShiftStartDate();
    }

    public String getLastRefEndDay() {
        return shiftDetailList.isEmpty() ? null : shiftDetailList.get(shiftDetailList.size() - 1).getRefEndDay();
    }

    public int getLastShiftEndDate() {
        return shiftDetailList.isEmpty() ? 0 : shiftDetailList.get(shiftDetailList.size() - 1).getShiftEndDate();
    }
}
