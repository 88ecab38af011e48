/*
 * Adapts an internal MatchTaskVo to the SDK CardMatchTaskVoExt interface that card-matching
 * extension code reads. Scalar values and the raw DynamicObject maps are passed straight through
 * from the wrapped task. The multi-card set, the Va and Tp bill maps, the overtime map and the
 * sign-card map are rebuilt on every call, with each element wrapped in its adapter from this
 * package. Each rebuilt collection is new, but the adapters inside it still reference the task's
 * own objects, so no card or bill data is copied.
 */
package kd.wtc.wtpm.business.ext.model.cardmatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.wtc.wtabm.business.model.VaBillWithTimeVoExt;
import kd.sdk.wtc.wtam.business.model.TpBillWithTimeVoExt;
import kd.sdk.wtc.wtom.business.model.OtDutyDateStartEndTimeVo;
import kd.sdk.wtc.wtpm.model.cardmatch.CardMatchTaskVoExt;
import kd.sdk.wtc.wtpm.model.cardmatch.MultiCardExtStd;
import kd.sdk.wtc.wtpm.model.cardmatch.SignCardExt;
import kd.wtc.wtbs.common.model.bill.tp.TpBillWithTimeVo;
import kd.wtc.wtbs.common.model.bill.va.VaBillWithTimeVo;
import kd.wtc.wtbs.common.model.sign.MultiCard;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.wtom.common.rpc.OtDutyDateStartEndTime;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;

public class CardMatchTaskVoExtImpl implements CardMatchTaskVoExt {
    /**
     * Read at every call, so later changes to the task show in later getter results.
     */
    private final MatchTaskVo taskVo;
    public CardMatchTaskVoExtImpl(MatchTaskVo matchTaskVo){
        this.taskVo = matchTaskVo;
    }

    @Override
    public Set<MultiCardExtStd> getMultiCardSet() {
        // The set's size is read directly, so a null set would throw. MultiCardExtStdImpl does not
        // override equals or hashCode, so every new wrapper is distinct and the result has one
        // element per card.
        Set<MultiCard> set = taskVo.getMultiCardSet();
        //MultiCard转MultiCardExtStd
        Set<MultiCardExtStd> extSet = new HashSet<>(set.size());
        for (MultiCard multiCard : set) {
            extSet.add(new MultiCardExtStdImpl(multiCard));
        }
        return extSet;
    }

    @Override
    public Map<Long, List<VaBillWithTimeVoExt>> getVaBillMap() {
        Map<Long, List<VaBillWithTimeVo>> map = taskVo.getVaBillMap();
        //Map<Long, List<VaBillWithTimeVo>>转Map<Long, List<VaBillWithTimeVoExt>>
        Map<Long, List<VaBillWithTimeVoExt>> extMap = new HashMap<>(map.size());

        // Keys are copied unchanged and each list is wrapped element by element in the same order,
        // so index i of the new list adapts index i of the source. A null list value would throw
        // at size(), unlike getSignCardMap, which skips null lists.
        for (Map.Entry<Long, List<VaBillWithTimeVo>> entry : map.entrySet()) {
            List<VaBillWithTimeVoExt> extList = new ArrayList<>(entry.getValue().size());
            for (VaBillWithTimeVo vo : entry.getValue()) {
                extList.add(new VaBillWithTimeVoExtImpl(vo));
            }
            extMap.put(entry.getKey(), extList);
        }
        return extMap;
    }

    @Override
    public Map<Long, List<TpBillWithTimeVoExt>> getTpBillMap() {
        Map<Long, List<TpBillWithTimeVo>> map = taskVo.getTpBillMap();
        //Map<Long, List<TpBillWithTimeVo>>转Map<Long, List<TpBillWithTimeVoExt>>
        Map<Long, List<TpBillWithTimeVoExt>> extMap = new HashMap<>(map.size());
        // Same conversion as getVaBillMap, with each element wrapped in a TpBillWithTimeVoExtImpl,
        // and the same throw on a null list.
        for (Map.Entry<Long, List<TpBillWithTimeVo>> entry : map.entrySet()) {
            List<TpBillWithTimeVoExt> extList = new ArrayList<>(entry.getValue().size());
            for (TpBillWithTimeVo vo : entry.getValue()) {
                extList.add(new TpBillWithTimeVoExtImpl(vo));
            }
            extMap.put(entry.getKey(), extList);
        }
        return extMap;
    }

    @Override
    public Map<Long, Map<Date, OtDutyDateStartEndTimeVo>> getOtApplyMap() {
        //返回：Map<员工id, Map<日期，加班起止时间>>
        Map<Long, Map<Date, OtDutyDateStartEndTime>> otApplyMap = taskVo.getOtApplyMap();
        Map<Long, Map<Date, OtDutyDateStartEndTimeVo>> result = new HashMap<>(otApplyMap.size());

        for (Map.Entry<Long, Map<Date, OtDutyDateStartEndTime>> entry : otApplyMap.entrySet()) {
            Map<Date, OtDutyDateStartEndTime> valueMap = entry.getValue();
            // Keys whose date map is null or empty are left out of the result entirely.
            if (valueMap == null || valueMap.size() == 0) {
                continue;
            }
            Map<Date, OtDutyDateStartEndTimeVo> extDateMap = new HashMap<>(valueMap.size());
            // Dates with a null value are dropped, but the key is still put with the remaining
            // map. For example, {d1: null} gives an entry with an empty map, while {} gives no
            // entry at all.
            valueMap.entrySet()
                    .stream()
                    .filter(item -> item.getValue() != null)
                    .forEach(item -> {
                        // Only the start and end times are carried into the new
                        // OtDutyDateStartEndTimeVo, so nothing else on the source value reaches
                        // extension code.
                        extDateMap.put(item.getKey(),
                                new OtDutyDateStartEndTimeVo(item.getValue().getStartTime(), item.getValue().getEndTime()));
                    });
            result.put(entry.getKey(), extDateMap);
        }
        return result;
    }

    @Override
    public Long getTaskId() {
        return taskVo.getTaskId();
    }

    @Override
    public Long getSubTaskId() {
        return taskVo.getSubTaskId();
    }

    @Override
    public Date getStartDate() {
        return taskVo.getStartDate();
    }

    @Override
    public Date getEndDate() {
        return taskVo.getEndDate();
    }

    @Override
    public Set<Long> getAttPersonIds() {
        // getAttPersonIds is served by the task's employee id set, passed through without
        // wrapping.
        return taskVo.getEmployeeIds();
    }

    @Override
    public Set<Long> getAttFileBoIds() {
        return taskVo.getAttFileBoIds();
    }

    @Override
    public Map<Long, List<DynamicObject>> getPersonAttFileMap() {
        return taskVo.getEmployeeAttFileMap();
    }

    @Override
    public Map<Long, List<DynamicObject>> getAttModeMap() {
        return taskVo.getAttModeMap();
    }

    @Override
    public Map<Long, List<DynamicObject>> getAttCardMap() {
        return taskVo.getAttCardMap();
    }

    @Override
    public Map<Long, List<DynamicObject>> getTimeZoneMap() {
        return taskVo.getTimeZoneMap();
    }

    @Override
    public Map<Long, List<DynamicObject>> getRuleConfigMap() {
        return taskVo.getRuleConfigMap();
    }

    @Override
    public Map<Long, List<DynamicObject>> getRuleMap() {
        return taskVo.getRuleMap();
    }

    @Override
    public Map<Long, List<DynamicObject>> getShiftMap() {
        return taskVo.getShiftMap();
    }

    @Override
    public Map<Long, List<SignCardExt>> getSignCardMap() {
        Map<Long, List<SignCard>> signCardMap = taskVo.getSignCardMap();
        //将Map<Long, List<SignCard>>转换为Map<Long, List<SignCardExt>>
        Map<Long, List<SignCardExt>> extSignCardMap = new HashMap<>(signCardMap.size());
        // An empty source map gives an empty result.
        if (signCardMap.size() == 0) {
            return extSignCardMap;
        }
        for (Map.Entry<Long, List<SignCard>> entry : signCardMap.entrySet()) {
            Long employeeId = entry.getKey();
            // Keys with a null or empty list are skipped, so they are absent from the result
            // rather than mapped to an empty list.
            if (entry.getValue() != null && entry.getValue().size() > 0) {
                List<SignCardExt> extSignCardList = new ArrayList<>(entry.getValue().size());
                for (SignCard signCard : entry.getValue()) {
                    extSignCardList.add(new SignCardExtImpl(signCard));
                }
                extSignCardMap.put(employeeId, extSignCardList);
            }
        }
        return extSignCardMap;
    }
}
