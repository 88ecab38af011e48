/* Stand-in for the platform SDK's view of a card-matching task, as extension code sees it. */
package kd.sdk.wtc.wtpm.model.cardmatch;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.wtc.wtabm.business.model.VaBillWithTimeVoExt;
import kd.sdk.wtc.wtam.business.model.TpBillWithTimeVoExt;
import kd.sdk.wtc.wtom.business.model.OtDutyDateStartEndTimeVo;

public interface CardMatchTaskVoExt {

    Set<MultiCardExtStd> getMultiCardSet();

    Map<Long, List<VaBillWithTimeVoExt>> getVaBillMap();

    Map<Long, List<TpBillWithTimeVoExt>> getTpBillMap();

    Map<Long, Map<Date, OtDutyDateStartEndTimeVo>> getOtApplyMap();

    Long getTaskId();

    Long getSubTaskId();

    Date getStartDate();

    Date getEndDate();

    Set<Long> getAttPersonIds();

    Set<Long> getAttFileBoIds();

    Map<Long, List<DynamicObject>> getPersonAttFileMap();

    Map<Long, List<DynamicObject>> getAttModeMap();

    Map<Long, List<DynamicObject>> getAttCardMap();

    Map<Long, List<DynamicObject>> getTimeZoneMap();

    Map<Long, List<DynamicObject>> getRuleConfigMap();

    Map<Long, List<DynamicObject>> getRuleMap();

    Map<Long, List<DynamicObject>> getShiftMap();

    Map<Long, List<SignCardExt>> getSignCardMap();
}
