/*
 * Reads and writes the supplementary-sign records behind sign-card applications: single bills,
 * batch bills with their detail list rows, the sign, once and multi cards generated from them, and
 * the settings they refer to. Usage counting works in two steps: querySupSignList or
 * queryUsedBillCount pick entities and filters, then punchCardToSupSignCount turns every row into
 * a SupSignCount with count 1. The results are grouped by attendance file id so callers can total
 * usage per file. The other methods are thin static wrappers over HRBaseServiceHelper, the ORM or
 * direct SQL and keep no state of their own.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.IAttFileQueryService;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.wtp.enums.supple.SignCardSourceEnum;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.SignCardHelperFactory;
import kd.wtc.wtpm.constants.suppleapply.SuppleApplyConstants;
import kd.wtc.wtpm.vo.suppleapply.SupSignCount;

/**
 * <h3>补签单助手</h3>
 */
public class SupSignHelper {
    /**
     * Private so the class is used only through its static methods.
     */
    private SupSignHelper() {
    }

    /**
     * Used only by updateSupSignListDataIsValid, which logs the message of a failed SQL update
     * before raising a business exception.
     */
    private static final Log LOG = LogFactory.getLog(SupSignHelper.class);

    /**
     * 根据id查询次数设置
     *
     * @param ids ids
     * @return {@link DynamicObject}[]
     */
    public static DynamicObject[] queryCountSet(Collection<Long> ids){
        // With no empty-collection guard, the query always runs; the helper comes from
        // SignCardHelperFactory rather than being built here.
        QFilter qFilter = new QFilter("id", "in", ids);
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtp_countset");
        return serviceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * 查询周期内的补签记录、并按考勤档案Id分组 即周期中已用数据
     * @param maxDateRangeTuple 最大考勤时间
     * @param attFileBoIds 考勤档案
     * @param status 补签卡 状态
     * @return Map<Long, List<SupSignCount>> Map<考勤档案Id，List<补签记录>>
     */
    public static Map<Long, List<SupSignCount>> querySupSignList(Tuple<Date, Date> maxDateRangeTuple, Collection<Long> attFileBoIds, List<String> status) {
        // The lower and upper bounds come from the tuple's start and end through getBeforeDate and
        // getNextDate rather than being used as they are, and both the single-bill and the
        // batch-list queries below share these same two bounds.
        Date zeroDate = WTCDateUtils.getBeforeDate(WTCDateUtils.getZeroDate(maxDateRangeTuple.item1));
        Date dayLastDate = WTCDateUtils.getNextDate(WTCDateUtils.getDayLastDate(maxDateRangeTuple.item2));

        // Aliases rename entry fields to signdate, applyreason, attfilebo and pointtag, the names
        // punchCardToSupSignCount reads when called with isSignCard true.
        String querySupSignFields = "entryentity.signdate signdate,entryentity.applyreason applyreason,employee,attfile attfilebo,entryentity.pointtag pointtag";
        // 现有的补签卡、批量补签单、 申请使用数量
        QFilter supSignFilter = new QFilter("entryentity.signdate", ">=", zeroDate);
        supSignFilter.and("entryentity.signdate", "<=", dayLastDate);
        supSignFilter.and("attfile", "in", attFileBoIds);
        supSignFilter.and("billstatus", "in", status);
        //新单据
        supSignFilter.and("isnewbill", "=", Boolean.TRUE);
        //未撤回
        supSignFilter.and("entryentity.cancelstatus", "=", Boolean.FALSE);
        //查询补签卡数据
        HRBaseServiceHelper adServiceHelper = new HRBaseServiceHelper("wtpm_supsignpc");
        // queryOriginalArray fetches only the listed fields, which is all the count conversion
        // needs.
        DynamicObject[] adBills = adServiceHelper.queryOriginalArray(querySupSignFields, supSignFilter.toArray());
        //封装为List<SupSignCount>对象
        List<SupSignCount> adCountList =  punchCardToSupSignCount(adBills, true);

        // Batch rows live in wtpm_supsignlist, whose fields sit under supsigninfo, while the bill
        // status is read through the billid reference; the same aliases as the single-bill query
        // let both sets go through one conversion.
        String queryBatchFields = "supsigninfo.signdate signdate,supsigninfo.applyreason applyreason,employee,attfile attfilebo,supsigninfo.pointtag pointtag";
        QFilter supSignBatchFilter = new QFilter("supsigninfo.signdate", ">=", zeroDate);
        supSignBatchFilter.and("supsigninfo.signdate", "<=", dayLastDate);
        supSignBatchFilter.and("attfile", "in", attFileBoIds);
        supSignBatchFilter.and("billid.billstatus", "in", status);
        // Only detail rows flagged valid count, the batch-side counterpart of the not-cancelled
        // filter on single bills.
        supSignBatchFilter.and("isvalid", "=", Boolean.TRUE);
        //查询批量补签单
        HRBaseServiceHelper adBatchServiceHelper = new HRBaseServiceHelper("wtpm_supsignlist");
        DynamicObject[] adBatchBills = adBatchServiceHelper.queryOriginalArray(queryBatchFields, supSignBatchFilter.toArray());
        //封装为List<SupSignCount>对象
        adCountList.addAll(punchCardToSupSignCount(adBatchBills, true));
        // Records from both sources are merged before grouping, so one file's list can mix
        // single-bill and batch entries; a file with no records has no key in the map.
        return adCountList.stream().collect(Collectors.groupingBy(SupSignCount::getAttFileId));
    }

    /**
     * 查询已用单据（周期数据）
     * @param maxDateRangeTuple     最大的考勤时间
     * @param attFileIdSet          周期内所有的考勤档案ID
     * @param attPersonIds          考勤人员ID，为空时不按人员过滤
     * @param supCountCalType 数量计算类型
     * @return 按考勤档案Id分组的已使用次数统计
     */
    public static Map<Long, List<SupSignCount>> queryUsedBillCount(Tuple<Date, Date> maxDateRangeTuple, Set<Long> attFileIdSet,
                                                                   Set<Long> attPersonIds,String supCountCalType) {
        //查询有效的历史卡
        Date zeroDate = WTCDateUtils.getBeforeDate(WTCDateUtils.getZeroDate(maxDateRangeTuple.item1));
        // Same window derivation as querySupSignList, so both usage queries cover the same date
        // range for a given tuple.
        Date dayLastDate = WTCDateUtils.getNextDate(WTCDateUtils.getDayLastDate(maxDateRangeTuple.item2));

        // Only the literal "1" takes the once and multi card path; every other value, including
        // null, falls through to the sign card query below.
        if("1".equals(supCountCalType)) {
            //单次、分离式
            List<SupSignCount> onceCardCountList = getOnceCardCountList(zeroDate, dayLastDate, attFileIdSet, attPersonIds);
            List<SupSignCount> multiCardCountList = getMultiCardCountList(zeroDate, dayLastDate, attFileIdSet, attPersonIds);
            // addAll relies on punchCardToSupSignCount returning a modifiable ArrayList.
            onceCardCountList.addAll(multiCardCountList);
            return onceCardCountList.stream().collect(Collectors.groupingBy(SupSignCount::getAttFileId));
        }


        //查询补签卡
        QFilter signCardFilter = new QFilter("signpoint", ">=", zeroDate);
        signCardFilter.and("signpoint", "<=", dayLastDate);
        // An empty or null person set adds no employee condition, so every person on the given
        // files is counted.
        if(WTCCollections.isNotEmpty(attPersonIds)) {
            signCardFilter.and("employee", "in", attPersonIds);
        }
        signCardFilter.and("attfilebo", "in", attFileIdSet);
        // Besides the source condition, sign cards must have status "1" to count; the once and
        // multi card queries put no status condition.
        signCardFilter.and("status", "=", "1");
        // 补签卡类型，为补签单生成的
        signCardFilter.and("source", "=", SignCardSourceEnum.SOURCE_1010_S.getId());

        // signpoint is aliased to signdate and pointtag is fetched so the sign-card branch of
        // punchCardToSupSignCount can work out the belonging date.
        String querySignCardFields =  "signpoint signdate,applyreason,attfilebo,pointtag";

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtpm_signcard");
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray(querySignCardFields, signCardFilter.toArray());
        List<SupSignCount> supSignCountList =  punchCardToSupSignCount(dynamicObjects, true);
        return supSignCountList.stream().collect(Collectors.groupingBy(SupSignCount::getAttFileId));
    }

    /**
     * 查询单次卡
     * @param beginDate 开始日期
     * @param endDate 结束日期
     * @param attFileIdSet 考勤档案ID
     * @param attPersonIds 考勤人员ID
     * @return 单次卡已用统计
     */
    private static List<SupSignCount> getOnceCardCountList(Date beginDate,Date endDate,Set<Long> attFileIdSet  , Set<Long> attPersonIds) {

        // Once cards are filtered on shift date, not sign point, with the window passed in from
        // queryUsedBillCount.
        QFilter onceCardFilter = new QFilter("shiftdate", ">=", beginDate);
        onceCardFilter.and("shiftdate", "<=", endDate);
        if(WTCCollections.isNotEmpty(attPersonIds)) {
            onceCardFilter.and("employee", "in", attPersonIds);
        }
        onceCardFilter.and("attfilebo", "in", attFileIdSet);
        // 补签卡类型，为补签单生成的
        onceCardFilter.and("source", "=", SignCardSourceEnum.SOURCE_1010_S.getId());

        // Shift date is aliased as signpoint because the non-sign-card branch of
        // punchCardToSupSignCount reads the signpoint field.
        String queryOnceCardFields =  "shiftdate signpoint,applyreason,attfilebo";

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtpm_oncecard");
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray(queryOnceCardFields, onceCardFilter.toArray());
        // false makes the conversion truncate the shift date to day start instead of working out a
        // belonging date.
        return punchCardToSupSignCount(dynamicObjects,false);

    }
    /**
     * 查询分离卡
     * @param beginDate 开始日期
     * @param endDate 结束日期
     * @param attFileIdSet 考勤档案ID
     * @param attPersonIds 考勤人员ID
     * @return 分离卡已用统计
     */
    private static List<SupSignCount> getMultiCardCountList(Date beginDate,Date endDate,Set<Long> attFileIdSet  , Set<Long> attPersonIds) {

        // Mirrors getOnceCardCountList, but for wtpm_multicard.
        QFilter multiCardFilter = new QFilter("shiftdate", ">=", beginDate);
        multiCardFilter.and("shiftdate", "<=", endDate);
        if(WTCCollections.isNotEmpty(attPersonIds)) {
            multiCardFilter.and("employee", "in", attPersonIds);
        }
        multiCardFilter.and("attfilebo", "in", attFileIdSet);
        // 补签卡类型，为补签单生成的
        multiCardFilter.and("entryentity.source", "=", SignCardSourceEnum.SOURCE_1010_S.getId());

        // Same signpoint alias trick as the once-card query; applyreason is aliased so the
        // conversion can read it by its plain name.
        String queryMultiCardFields =  "shiftdate signpoint,entryentity.applyreason applyreason,attfilebo";

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtpm_multicard");
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray(queryMultiCardFields, multiCardFilter.toArray());
        return punchCardToSupSignCount(dynamicObjects,false);

    }


    /**
     * 补签卡已用统计
     * @param dynamicObjects 卡数据
     * @param isSignCard 是否补签卡，否则按signpoint取日期
     * @return 每条数据计数为1的统计
     */
    private static List<SupSignCount> punchCardToSupSignCount(DynamicObject[] dynamicObjects,boolean isSignCard) {
        // Sized to the input; an empty array yields an empty but still modifiable list, which
        // callers later extend with addAll.
        List<SupSignCount> supSignCountList = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject cardDy : dynamicObjects) {
            SupSignCount supSignCount = new SupSignCount();
            // Rows must carry attfilebo and applyreason under those exact names, which is why
            // every query above aliases its fields.
            supSignCount.setAttFileId(cardDy.getLong("attfilebo"));
            supSignCount.setApplyReason(cardDy.getLong("applyreason"));
            if(isSignCard){
                // For sign-card rows the date comes from SignCardCommonService.getShiftBelongDate
                // using the whole row, which is why those queries also fetch pointtag.
                supSignCount.setSignDate(SignCardCommonService.getShiftBelongDate(cardDy));
            }else{
                // Other rows hold the shift date as signpoint; getZeroDate cuts it to the start of
                // the day, so two cards on the same shift date map to the same sign date.
                supSignCount.setSignDate(WTCDateUtils.getZeroDate(cardDy.getDate("signpoint")));
            }
            // Each row counts as one use; callers total a file's usage by adding up these counts,
            // e.g. three matching rows for a file give a total of 3.
            supSignCount.setCount(1);
            supSignCountList.add(supSignCount);
        }
        return supSignCountList;
    }
    

    /**
     * 查询考勤制度
     * @param policyIdList Long
     * @return {@link DynamicObject}[]
     */
    public static DynamicObject[] queryAttPolicyById(Collection<Long> policyIdList) {
        // An empty or null collection returns an empty array without touching the database.
        if (CollectionUtils.isEmpty(policyIdList)) {
            return new DynamicObject[0];
        }

        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtbd_attpolicy");
        // Only the content field is loaded, not whole policy objects.
        return serviceHelper.query("content", new QFilter("id", "in", policyIdList).toArray());
    }

    /**
     * 根据id批量查询补签时间规则数据
     * @param timeSetIdList Long 补签时间规则id
     * @return 补签时间规则数据
     */
    public static List<DynamicObject> queryTimeSet(Collection<Long> timeSetIdList) {
        // Three exits all return a fresh empty list: no ids, a null result, or no matches.
        if (CollectionUtils.isEmpty(timeSetIdList)) {
            return new ArrayList<>(0);
        }
        QFilter qFilter = new QFilter("id", "in", timeSetIdList);
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtp_suppletimeset");
        DynamicObject[] timeSets = serviceHelper.loadDynamicObjectArray(qFilter.toArray());
        if (timeSets == null || timeSets.length == 0) {
            return new ArrayList<>(0);
        }
        // Wraps the loaded array in a modifiable list.
        return Lists.newArrayList(timeSets);
    }

	/**
     * 查询考勤档案
     * @param attFileBoIdSet 考勤档案业务对象id
     * @return 考勤档案
	 */
    public static List<DynamicObject> queryAttFile(Set<Long> attFileBoIdSet) {
        // The set is copied into a list because queryAttFileByIds takes a list; the selected
        // fields are fixed by SuppleApplyConstants.QUERY_ATTFILE_FIELD.
        return AttFileQueryHelper.queryAttFileByIds(SuppleApplyConstants.QUERY_ATTFILE_FIELD, Lists.newArrayList(attFileBoIdSet));
    }

    /**
     * Overload that hands the full query parameter to the attendance-file query service singleton.
     */
    public static List<DynamicObject> queryAttFile(AttFileQueryParam attFileQueryParam) {
        IAttFileQueryService queryService = AttFileQueryServiceImpl.getInstance();
        return queryService.queryAttFiles(attFileQueryParam);
    }

    /**
     * 保存补签明细记录
     * @param supSignDetailList List<DynamicObject>
     */
    public static void saveSupSignDetail(List<DynamicObject> supSignDetailList) {
        // An empty or null list skips the save entirely.
        if (!CollectionUtils.isEmpty(supSignDetailList)){
            HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignlist");
            serviceHelper.save(supSignDetailList.toArray(new DynamicObject[supSignDetailList.size()]));
        }
    }

    /**
     * 保存补签卡，并返回结果
     * @param punchCardList List<DynamicObject>
     * @return 操作结果
     */
    public static Object[] savePunchCard(List<DynamicObject> punchCardList) {
        // An empty or null list returns an empty result array instead of calling save, so callers
        // can always read the returned array.
        if (CollectionUtils.isEmpty(punchCardList)){
            return new Object[0];
        }
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_signcard");
        // Returns whatever the helper's save returns for the card array.
        return serviceHelper.save(punchCardList.toArray(new DynamicObject[punchCardList.size()]));
    }

    /**
     * 根据补签bill ID 删除补签列表数据。
     * @param billIdList Collection<Long>补签单ID
     */
    public static void deleteSupSignDetail(Collection<Long> billIdList) {
        // Removes every detail list row whose billid is in the collection.
        QFilter qFilter = new QFilter("billid", "in", billIdList);
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignlist");
        serviceHelper.deleteByFilter(qFilter.toArray());
    }

    /**
     * 批量查询历史卡片
     * @param attFileBoIdSet 考勤档案
     * @return 历史卡片
     */
    public static Map<Long, List<DynamicObject>> queryCardHis(Set<Long> attFileBoIdSet) {
        // Asks the attendance-file schedule service for CARD-config entries of the given file
        // business ids, with load set to false.
        AttFileScheduleQueryParam attFileScheduleQueryParam = new AttFileScheduleQueryParam();
        attFileScheduleQueryParam.setFileBoIdSet(attFileBoIdSet);
        attFileScheduleQueryParam.setLoad(Boolean.FALSE);
        return AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleConfig.CARD, attFileScheduleQueryParam);
    }

    /**
     * 获取时区
     * @param timeZoneIds Collection<Long>
     * @return List<DynamicObject>
     */
    public static List<DynamicObject> getTimeZone(Collection<Long> timeZoneIds) {
        if (CollectionUtils.isEmpty(timeZoneIds)) {
            return new ArrayList<>(0);
        }
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("inte_timezone");
        QFilter qFilter = new QFilter("id", "in", timeZoneIds);
        return Lists.newArrayList(serviceHelper.loadDynamicObjectArray(qFilter.toArray()));
    }

    /**
     * 更新批量补签单
     * @param billEntity DynamicObject
     */
    public static void updateSupSignBatchBill(DynamicObject billEntity) {
        // Updates the one given batch bill object through updateDataOne.
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignbatch");
        serviceHelper.updateDataOne(billEntity);
    }



    /**
     * 设置补签单 补签数据 是否生效
     * @param entityNumber 实体编码
     * @param pkBillIdList 补签单 主键ID
     * @param isValid      是否生效
     */
    public static void  updateSupSignListDataIsValid(String  entityNumber,List<Long> pkBillIdList, boolean isValid){
        // An empty object of the entity is created only to read its metadata: the table alias and
        // the database route key used for the raw SQL.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        IDataEntityType dataEntityType = dynamicObject.getDataEntityType();
        String alias = dataEntityType.getAlias();
        DBRoute dbRoute = DBRoute.of(dataEntityType.getDBRouteKey());

        // The flag is written as the string "1" or "0" and bound as a statement parameter, not
        // joined into the SQL text.
        String isValidStr= isValid ?"1":"0";
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update ", new Object[0]);
        sqlBuilder.append(alias, new Object[0]);
        sqlBuilder.append(" set fisvalid = ? where ", new Object[]{isValidStr});
        // The id condition is built by appendIn on fbillid, so one statement updates the rows of
        // all listed bills.
        sqlBuilder.appendIn("fbillid", pkBillIdList.toArray());
        // The statement is only built before this check; with an empty list nothing is executed
        // and the method returns quietly.
        if (WTCCollections.isEmpty(pkBillIdList)) {
            return;
        }

        try {
            // Runs directly against the table, bypassing ORM save logic, so only the fisvalid
            // column changes.
            DB.execute(dbRoute, sqlBuilder);
        }catch (Exception e){

            // Only the exception message is logged, then a localized KDBizException is thrown, so
            // callers see one business error whatever the SQL failure was.
            LOG.warn("SupSignHelper.updateSupSignListDataIsValid error {}",e.getMessage());
            throw new KDBizException(ResManager.loadKDString("设置补签列表有效性时出错。", "SignCardHelper_0", "wtc-wtpm-business", new Object[0]));
        }

    }


    /**
     * 根据id查询补签单
     * @param billId Long 补签单主键id
     * @return DynamicObject
     */
    public static DynamicObject querySupSignBillById(long billId) {
        // Delegates to the collection overload with a one-item list and returns the first loaded
        // bill, or null when none is found.
        DynamicObject[] dynamicObjects = querySupSignBillById(Lists.newArrayList(billId));
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            return dynamicObjects[0];
        }
        return null;
    }


    /**
     * 根据id查询补签单列表
     * @param billIds Collection<Long> 补签单主键ids
     * @return {@link DynamicObject}[]
     */
    public static DynamicObject[] querySupSignBillById(Collection<Long> billIds) {
        // Loads complete bill objects of wtpm_supsignpc.
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignpc");
        QFilter qFilter = new QFilter("id", "in", billIds);
        return serviceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * 根据id查询批量补签单
     * @param billId Long 批量补签单主键id
     * @return DynamicObject
     */
    public static DynamicObject queryBatchBillById(Long billId) {
        // Same single-item pattern as querySupSignBillById: the first match or null.
        DynamicObject[] dynamicObjects = queryBatchBillById(Lists.newArrayList(billId));
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            return dynamicObjects[0];
        }
        return null;
    }


    /**
     * 根据id查询批量补签单列表
     * @param billIds Collection<Long> 批量补签单主键ids
     * @return {@link DynamicObject}[]
     */
    public static DynamicObject[] queryBatchBillById(Collection<Long> billIds) {
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignbatch");
        QFilter qFilter;
        // A single id uses an equality filter instead of "in"; an empty collection goes to the
        // "in" branch.
        if (billIds.size() == 1){
            qFilter = new QFilter("id", "=", billIds.toArray()[0]);
        }else {
            qFilter = new QFilter("id", "in", billIds);
        }

        return serviceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * 根据批量补签单 单据Id ，查询用列表
     *
     * @param billIds      Collection<Long> 批量补签单单据id
     * @param isValid      是否有效
     * @param queryProp 查询的字段，传null/空白查询所有
     * @return 批量补签单行数据
     */
    public static List<DynamicObject> queryBatchBillDetailByBillId(Collection<Long> billIds, Boolean isValid, String queryProp) {
        // A null isValid leaves validity unfiltered, so both valid and invalid rows come back.
        QFilter qFilter = new QFilter("billid", "in", billIds);
        if (isValid != null) {
            qFilter.and("isvalid", "=", isValid);
        }
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignlist");
        // A non-empty field list returns only those fields through queryOriginalArray; an empty or
        // null one loads full objects.
        if (HRStringUtils.isNotEmpty(queryProp)) {
            return Lists.newArrayList(serviceHelper.queryOriginalArray(queryProp, qFilter.toArray()));
        } else {
            return Lists.newArrayList(serviceHelper.loadDynamicObjectArray(qFilter.toArray()));
        }
    }


   /**
     * 查询补签单列表
     *
     * @param billIds 补签单
     * @param isValid 是否有效，为null时不过滤
     * @param queryProp 查询的字段
     * @param orderBy 排序
     * @param cusFilter 自定义过滤条件
     * @return 补签单明细
     */
    public static List<DynamicObject> queryBatchBillDetailByBillId(Collection<Long> billIds, Boolean isValid,
                                                                   String queryProp, String orderBy,
                                                                   QFilter cusFilter) {
        // Passes -1 as the limit, which the full overload treats as no limit.
        return queryBatchBillDetailByBillId(billIds, isValid, queryProp, orderBy, cusFilter, -1);
    }

    /**
     * 查询补签单列表
     *
     * @param billIds 补签单
     * @param isValid 是否有效，为null时不过滤
     * @param queryProp 查询的字段，为空时加载全部字段
     * @param orderBy 排序
     * @param cusFilter 自定义过滤条件
     * @param limit 条数限制，不大于0时不限制
     * @return 补签单明细
     */
    public static List<DynamicObject> queryBatchBillDetailByBillId(Collection<Long> billIds, Boolean isValid,
                                                                   String queryProp, String orderBy,
                                                                   QFilter cusFilter, int limit) {
        // Conditions are combined with AND: bill ids, then validity if given, then any custom
        // filter.
        QFilter qFilter = new QFilter("billid", "in", billIds);
        if (isValid != null) {
            qFilter.and("isvalid", "=", isValid);
        }
        if (cusFilter != null) {
            qFilter.and(cusFilter);
        }
        String entityNumber = "wtpm_supsignlist";
        // orderBy and limit apply only on this field-list branch; the full-load branch below uses
        // neither.
        if (HRStringUtils.isNotEmpty(queryProp)) {
            DynamicObjectCollection coll;
            if (limit > 0) {
                // A positive limit caps the row count, e.g. a limit of 1 with orderBy yields at
                // most the first row in that order.
                coll = ORM.create().query(entityNumber, queryProp, qFilter.toArray(), orderBy, limit);
            } else {
                coll = ORM.create().query(entityNumber, queryProp, qFilter.toArray(), orderBy);
            }
            return Lists.newArrayList(coll);
        } else {
            HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignlist");
            return Lists.newArrayList(serviceHelper.loadDynamicObjectArray(qFilter.toArray()));
        }
    }
    
    /**
     * 查询校验通过的补签单明细
     * @param billIds 补签单id
     * @return 补签单明细
     */
    public static List<DynamicObject> queryBatchBillDetailCheckPass(Collection<Long> billIds) {
        QFilter qFilter = new QFilter("billid", "in", billIds);
        // Keeps only detail rows whose ischeckpass flag is true.
        qFilter.and("ischeckpass", "=", Boolean.TRUE);
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignlist");
        return Lists.newArrayList(serviceHelper.loadDynamicObjectArray(qFilter.toArray()));
    }

    /**
     * 根据补签单明细Id，查询用列表
     * @param billDetailId Long 补签单明细Id
     * @return DynamicObject
     */
    public static DynamicObject queryBatchBillDetailByDetailId(Long billDetailId) {
        QFilter qFilter = new QFilter("id", "=", billDetailId);
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignlist");
        // queryOne returns a single row with the fields in SUP_SIGN_DETAIL_QUERYFIELD.
        return serviceHelper.queryOne(SuppleApplyConstants.SUP_SIGN_DETAIL_QUERYFIELD, qFilter);
    }

    /**
     * 根据补签单明细Id，查询用列表
     * @param billDetailIds Collection<Long> 补签单明细ids
     * @return List<DynamicObject>
     */
    public static List<DynamicObject> queryBatchBillDetailByDetailId(Collection<Long> billDetailIds) {
        QFilter qFilter = new QFilter("id", "in", billDetailIds);
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignlist");
        // Null entries are dropped from the loaded array before the list is returned.
        return Lists.newArrayList(serviceHelper.loadDynamicObjectArray(qFilter.toArray())).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * 根据补签单明细ID，查询补签单列表，适用于批量补签单逻辑
     * @param billEntryIds  Set<Long> 补签单明细ids
     * @return List<DynamicObject>
     */
    public static List<DynamicObject> querySupSignBillByEntryIds(Set<Long> billEntryIds) {
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignpc");
        // Matches bills through their entry rows' ids and returns whole bills, so one bill comes
        // back once even when several of its entries are listed.
        QFilter qFilter = new QFilter("entryentity.id", "in", billEntryIds);
        return Lists.newArrayList(serviceHelper.loadDynamicObjectArray(qFilter.toArray()));
    }

    /**
     * Filters on employee, covering from the start of startDate's day to the end of endDate's
     * day, and keeps only cards whose source is SOURCE_1010_S.
     */
    public static DynamicObject[] querySignCardByEmployeeIds(Date startDate, Date endDate, Set<Long> employeeIds) {
        QFilter qFilter = new QFilter("employee", "in", employeeIds);
        qFilter.and("signpoint", ">=", WTCDateUtils.getZeroDate(startDate));
        qFilter.and("signpoint", "<=", WTCDateUtils.getDayLastDate(endDate));
        qFilter.and("source", "=", SignCardSourceEnum.SOURCE_1010_S.getId());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtpm_signcard");
        return helper.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * Same condition-building as queryBatchBillDetailByBillId, but returns only the number of
     * matching detail rows.
     */
    public static int queryBatchBillDetailCountByBillId(Collection<Long> billIds, Boolean isValid, QFilter cusFilter) {
        QFilter qFilter = new QFilter("billid", "in", billIds);
        if (isValid != null) {
            qFilter.and("isvalid", "=", isValid);
        }
        if (cusFilter != null) {
            qFilter.and(cusFilter);
        }
        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("wtpm_supsignlist");
        return serviceHelper.count("wtpm_supsignlist", qFilter.toArray());
    }


    /**
     * A new helper instance for the wtpm_adpoolsnap entity, also used by loadAdPoolSnapByBillIds.
     */
    public static HRBaseServiceHelper getAdPoolSnapServiceHelper(){
       return HRBaseServiceHelper.create("wtpm_adpoolsnap");

    }

    /**
     * Loads full snapshot rows whose billid is in the given collection.
     */
    public static DynamicObject[] loadAdPoolSnapByBillIds(Collection<Long> billIds){
        HRBaseServiceHelper adPoolSnapServiceHelper = getAdPoolSnapServiceHelper();
        QFilter qFilter = new QFilter("billid","in",billIds);
        return adPoolSnapServiceHelper.loadDynamicObjectArray(qFilter.toArray());
    }


}
