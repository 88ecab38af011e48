/*
 * Rewrites the match result for one employee: for each multi-card of that employee in the event's
 * task, it copies the employee, must point and effective point of every entry into fresh extension
 * entries tagged "checked". The copy goes into the event's map keyed by attendance file bo id and
 * then shift date. Multi-cards of other employees are left out of the map.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.util.HashMap;

import kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchEventArgs;
import kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchExtPlugin;
import kd.sdk.wtc.wtpm.model.cardmatch.MultiCardEntryExt;
import kd.sdk.wtc.wtpm.model.cardmatch.MultiCardExt;
import kd.sdk.wtc.wtpm.model.cardmatch.MultiCardExtStd;

/**
 * An after-match plug-in (registered in the tests' wtc-ext-plugins.properties) that hands back the
 * multi-cards of the employee set here, each entry kept as matched and marked "checked".
 */
public class CheckingAfterCardMatchPlugin implements AfterCardMatchExtPlugin {

    /**
     * Set by a test before matching runs. It is volatile so the plug-in sees the value even when
     * it runs on another thread. While it is null, equals never succeeds and every multi-card is
     * skipped.
     */
    static volatile Long employeeId;

    @Override
    public void onAdjustMultiCard(AfterCardMatchEventArgs args) {
        for (MultiCardExtStd multiCard : args.getTaskVoExt().getMultiCardSet()) {
            if (!multiCard.getEmployeeId().equals(employeeId)) {
                continue;
            }
            MultiCardExt checked = new MultiCardExt();
            multiCard.getEntryList().forEach(entry -> {
                MultiCardEntryExt checkedEntry = new MultiCardEntryExt();
                checkedEntry.setEmployeeId(entry.getEmployeeId());
                checkedEntry.setMustPoint(entry.getMustPoint());
                checkedEntry.setEffectivePoint(entry.getEffectivePoint());
                checkedEntry.setPresetBiz1("checked");
                checked.getEntryList().add(checkedEntry);
            });
            // The inner map is created on the first card of a file. A second card of the same file
            // and shift date would replace the earlier copy.
            args.getMulTiCardExtMap().computeIfAbsent(multiCard.getAttFileBoId(), boId -> new HashMap<>())
                    .put(multiCard.getShiftDate(), checked);
        }
    }
}
