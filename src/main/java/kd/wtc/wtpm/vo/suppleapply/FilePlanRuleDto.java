/*
 * An immutable record of the supplement plan and rule that apply to an attendance file on a date.
 * All fields are final and are set only by the constructor. The entry flag chooses whether the
 * date is treated as the entry day or the leave day.
 */
package kd.wtc.wtpm.vo.suppleapply;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 考勤档案在某日适用的补签方案及规则；entryFlag为true时按入职日处理，否则按离职日处理
 */
public class FilePlanRuleDto {

    private final Date date;
    private final DynamicObject attFile;
    private final Long planId;
    private final Long ruleId;
    private final boolean entryFlag;

    public FilePlanRuleDto(Date date, DynamicObject attFile, Long planId, Long ruleId, boolean entryFlag) {
        this.date = date;
        this.attFile = attFile;
        this.planId = planId;
        this.ruleId = ruleId;
        this.entryFlag = entryFlag;
    }

    public Date getDate() {
        return date;
    }

    public DynamicObject getAttFile() {
        return attFile;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public boolean getEntryFlag() {
        return entryFlag;
    }
}
