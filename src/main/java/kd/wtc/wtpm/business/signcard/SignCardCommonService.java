/*
 * Static helpers shared by sign-card code. They read ids and names from reference fields, assign
 * missing primary keys, and derive a shift belong date from a sign date and point tag. They also
 * pick the record valid on a date and count this batch's passed applications within a date range.
 * In the belong-date rule, point tag E moves the sign date back one day, F moves it forward one,
 * and any other tag keeps it. The count helpers read the checkPass and count flags on AdCheckVo
 * objects, so their results depend on those flags having been set.
 */
package kd.wtc.wtpm.business.signcard;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.id.ID;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.IAttFileQueryService;
import kd.wtc.wtbs.common.model.bill.BillSystemParam;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;
import kd.wtc.wtpm.vo.suppleapply.AdDispatchTaskParam;

public class SignCardCommonService {

    private SignCardCommonService() {

    }

    /**
     * Accepts either a loaded reference, whose id is read, or a raw Long id stored under the key.
     * A null object or a null value gives 0.
     */
    public static long getObjectId(DynamicObject dy, String objKey) {
        if (dy == null) {
            return 0L;
        }
        Object targetObj = dy.get(objKey);
        if (targetObj == null) {
            return 0L;
        }
        if (targetObj instanceof DynamicObject) {
            return ((DynamicObject)targetObj).getLong("id");
        }

        return (Long) targetObj;
    }

    public static String getObjectName(DynamicObject dy, String objKey) {
        // Returns the reference's name, or an empty string when the value is null or not a
        // DynamicObject.
        Object targetObj = dy.get(objKey);
        if (targetObj == null) {
            return "";
        }
        if (targetObj instanceof DynamicObject) {
            return ((DynamicObject)targetObj).getString("name");
        }
        return "";
    }

    public static void setPkId(List<DynamicObject> dys) {
        if (CollectionUtils.isEmpty(dys)) {
            return;
        }
        // Allocates one new id per row up front but uses them, in order, only for rows whose id is
        // 0. Rows that already have an id keep it, so with 3 rows of which one is new, only ids[0]
        // is used.
        long[] ids = ID.genLongIds(dys.size());
        int index = 0;
        for (DynamicObject dy : dys) {
            long pkId = dy.getLong("id");
            if (pkId == 0L) {
                dy.set("id", ids[index]);
                index += 1;
            }
        }
    }

    public static Date getShiftBelongDate(DynamicObject dataEntity, int rowIndex) {
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // An out-of-range row index falls back to today's date rather than failing.
        if (entryEntity.size() > rowIndex) {
            DynamicObject entryRow = entryEntity.get(rowIndex);
            return getShiftBelongDate(entryRow);
        }
        return WTCDateUtils.toDate(LocalDate.now());
    }

    public static Date getShiftBelongDate(DynamicObject supSignInfoDy) {
        String pointTag = supSignInfoDy.getString("pointtag");
        Date signDate = supSignInfoDy.getDate("signdate");
        return getShiftBelongDate(signDate, pointTag);
    }

    public static Date getMulPriShiftBelongDate(DynamicObject supSignInfoDy) {
        String pointTag = supSignInfoDy.getString("pripointtag");
        Date signDate =supSignInfoDy.getDate("prisigndate");
        return getShiftBelongDate(signDate, pointTag);
    }

    /**
     * A sign date of day D gives D-1 with tag E and D+1 with tag F. Any other tag, including null,
     * leaves it at D, and a null sign date gives null.
     */
    public static Date getShiftBelongDate(Date signDate, String pointTag) {
        if (signDate == null) {
            return null;
        }
        if ("E".equals(pointTag)) {
            signDate = WTCDateUtils.getBeforeDate(signDate);
        } else if ("F".equals(pointTag)) {
            signDate = WTCDateUtils.getNextDate(signDate);
        }
        return signDate;
    }

    public static void setAccessTagMustInput(IFormView view) {
        BillSystemParam billSystemParam =
                SystemParamQueryUtil.getBillSystemParam();
        ComboEdit comboEdit = view.getControl("accesstag");
        if (comboEdit != null) {
            // Both the single and the primary access-tag combos follow the same system parameter,
            // and a control missing from the view is skipped.
            comboEdit.setMustInput(billSystemParam.isAccessTag());
        }

        ComboEdit priAccessTag = view.getControl("priaccesstag");
        if (priAccessTag != null) {
            priAccessTag.setMustInput(billSystemParam.isAccessTag());
        }
    }

    /**
     * 获取生效日期内的值， true: 有效日期 false:生效日期
     * 有生效日期的，根据生效日期判断
     * 没有生效日期的，按有效日期判断
     * @param dys
     * @param date
     * @param isTimeHis true:有时效记录的 false: 没有时效记录的
     * @return
     */
    public static DynamicObject getDyDate(List<DynamicObject> dys, Date date, boolean isTimeHis) {
        if (CollectionUtils.isEmpty(dys)) {
            return null;
        }
        // Time-history records use bsed and bsled as the range, and others use startdate and
        // enddate. Both ends are inclusive, and any one matching record is returned, or null if
        // none covers the date.
        String beginDateKey = isTimeHis ? "bsed" : "startdate";
        String endDateKey = isTimeHis ? "bsled" : "enddate";
        Optional<DynamicObject> any = dys.stream()
                .filter(dy -> date.compareTo(dy.getDate(beginDateKey)) >= 0 && date.compareTo(dy.getDate(endDateKey)) <=0).findAny();
        return any.isPresent() ? any.get() : null;
    }

    /**
     * 按日期范围筛选人员档案
     * @param attFileList
     * @param selectedStartDate
     * @param selectedEndDate
     * @return
     */
    public static List<DynamicObject> filterAttFileByDateRange(List<DynamicObject> attFileList,
                                                               Date selectedStartDate, Date selectedEndDate) {
        IAttFileQueryService queryService = AttFileQueryServiceImpl.getInstance();
        return queryService.filterAttFileByDateRange(attFileList, selectedStartDate, selectedEndDate);
    }

    public static AdDispatchTaskParam getTaskParamObj(Map<String, Object> map) {
        Object obj = map.get("bill_params");
        // The map may hold the task parameter as a fastjson JSONObject, which is reserialised into
        // AdDispatchTaskParam. Any other value is cast directly.
        if (obj instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) obj;
            return JSON.parseObject(jsonObject.toJSONString(), AdDispatchTaskParam.class);
        }
        return (AdDispatchTaskParam) obj;
    }

    public static int getApplyCount(List<AdCheckVo> adCheckVoList, Date rangeBeginDate, Date rangeEndDate, long reasonId) {
        // Delegates with an attendance file id of 0, which the five-argument version matches
        // exactly against each VO's file id.
        return getApplyCount(adCheckVoList, rangeBeginDate, rangeEndDate, reasonId, 0L);
    }

    /**
     * 获取指定原因在指定的时间范围内该人本次申请的次数
     * @param adCheckVoList
     * @param rangeBeginDate
     * @param rangeEndDate
     * @param reasonId
     * @param attFileBoId
     * @return
     */
    public static int getApplyCount(List<AdCheckVo> adCheckVoList, Date rangeBeginDate, Date rangeEndDate, long reasonId, long attFileBoId) {
        if (CollectionUtils.isEmpty(adCheckVoList)) {
            return 0;
        }
        List<AdCheckVo> dateRangeApplyList;
        // A reason id of 0 means any reason; otherwise the VO's reason must be present and match.
        // Both branches also require checkPass, a belong date within the inclusive range and the
        // given file id. For example, belong dates of days 1, 4 and 8 against a range of 2 to 8
        // count 2 when all pass.
        if (reasonId != 0L) {
            dateRangeApplyList = adCheckVoList.stream().filter(adCheckVo -> adCheckVo.isCheckPass() && adCheckVo.getReason() != null
                            && adCheckVo.getReason().getLong("id") == reasonId
                            && adCheckVo.getShiftBelongDate().compareTo(rangeBeginDate) >= 0
                            && adCheckVo.getShiftBelongDate().compareTo(rangeEndDate) <= 0
                            && adCheckVo.getAttFileId() == attFileBoId
            ).collect(Collectors.toList());
        } else {
            dateRangeApplyList = adCheckVoList.stream().filter(adCheckVo -> adCheckVo.isCheckPass()
                            && adCheckVo.getShiftBelongDate().compareTo(rangeBeginDate) >= 0
                            && adCheckVo.getShiftBelongDate().compareTo(rangeEndDate) <= 0
                            && adCheckVo.getAttFileId() == attFileBoId

            ).collect(Collectors.toList());
        }
        return dateRangeApplyList.size();
    }

    /**
     * 获取批次扣减额度后的指定原因在指定的时间范围内该人本次申请的已审核总数量
     * @param adCheckVoList
     * @param rangeBeginDate
     * @param rangeEndDate
     * @param reasonId
     * @return
     */
    public static int getBatchCheckedApplyCount(List<AdCheckVo> adCheckVoList, Date rangeBeginDate, Date rangeEndDate, long reasonId) {
        if (CollectionUtils.isEmpty(adCheckVoList)) {
            return 0;
        }
        List<AdCheckVo> dateRangeApplyList;
        // Unlike getApplyCount, no file filter applies here. Each VO must also carry the count
        // flag for its branch: isCountReasonChecked when a reason id is given, isCountChecked when
        // it is 0.
        if (reasonId != 0L) {
            dateRangeApplyList = adCheckVoList.stream().filter(adCheckVo -> adCheckVo.isCountReasonChecked()
                            && adCheckVo.isCheckPass()
                            && adCheckVo.getReason() != null && adCheckVo.getReason().getLong("id") == reasonId
                            && adCheckVo.getShiftBelongDate().compareTo(rangeBeginDate) >= 0
                            && adCheckVo.getShiftBelongDate().compareTo(rangeEndDate) <= 0
            ).collect(Collectors.toList());
        } else {
            dateRangeApplyList = adCheckVoList.stream().filter(adCheckVo -> adCheckVo.isCountChecked()
                            && adCheckVo.isCheckPass()
                            && adCheckVo.getShiftBelongDate().compareTo(rangeBeginDate) >= 0
                            && adCheckVo.getShiftBelongDate().compareTo(rangeEndDate) <= 0

            ).collect(Collectors.toList());
        }
        return dateRangeApplyList.size();
    }

    public static void setSubmitDate(final DynamicObject[] dataEntities) {
        // One user id and one timestamp are used for the whole array. Only null submitter or
        // submit date fields are filled, so values already set are never overwritten.
        long submitter = RequestContext.get().getCurrUserId();
        Date submitDate = WTCDateUtils.toDate(LocalDateTime.now());
        for (DynamicObject dynamicObject : dataEntities) {
            if (dynamicObject.get("submitter") == null) {
                dynamicObject.set("submitter", submitter);
            }
            if (dynamicObject.get("submitdate") == null) {
                dynamicObject.set("submitdate", submitDate);
            }
        }
    }
}
