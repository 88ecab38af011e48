/*
 * Turns batch sign-card and supplementary-sign data into punch-card snapshot records, and works
 * out which attendance file versions a batch bill covers. Both snapshot builders fill one empty
 * "wtpm_signcard" object per source row, resolve time zones and card numbers, merge the result
 * onto rows that already exist with the same id, and then save everything in a transaction of
 * their own. The scope helpers read either the many-to-one entry or the selected person and
 * organization entries of a bill, expand organizations to their sub-organizations, and return
 * uniform parameter maps. The class is static-only and its one shared state is the preset sign
 * source built at class load.
 */
package kd.wtc.wtpm.business.signcard;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.org.WTCOrgQuerySupport;
import kd.wtc.wtbs.business.util.WtbsBusinessUtils;
import kd.wtc.wtbs.business.web.mservice.HRCSMServiceImpl;
import kd.wtc.wtbs.business.web.mservice.IHRCSMService;
import kd.wtc.wtbs.common.bill.ExRecordQuery;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.bill.BillSystemParam;
import kd.wtc.wtbs.common.predata.wtbd.PreDataSignSource;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.time.StopWatch;
import kd.wtc.wtpm.business.signcard.signcardapply.helper.SignCardApplyHelper;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.vo.suppleapply.ApplyReqVo;

/**
 * 异常补签补卡批量处理 批量补签，批量补卡辅助接口
 *
 */
public class SignCardBatchService {
    /**
     * Private so the class is only used through its static methods.
     */
    private SignCardBatchService() {}

    private static final Log LOG = LogFactory.getLog(SignCardBatchService.class);

    /**
     * Built once at class load and then placed by reference on every snapshot that needs the
     * preset source, so it must not be modified afterwards.
     */
    private static DynamicObject signSource;
    static {
        // Only the id is set on this empty object, which makes it usable as a reference to the
        // preset sign source record without loading that record.
        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("wtbd_signsource");
        signSource = serviceHelper.generateEmptyDynamicObject();
        signSource.set("id", PreDataSignSource.PD_1010_S);
    }

    /**
     * 查询人员版本
     *
     * @param attFileIds     人员版本Ids
     * @param queryProperty  查询字段
     * @param qFilter        查询过滤
     * @param usableStatus   过滤使用状态
     */
    public static List<DynamicObject> getAttFiles(Collection<Long> attFileIds, String queryProperty,
                                                  QFilter qFilter, Set<String> usableStatus) {
        // Returns early on a null or empty id set, so the attendance file query never runs without
        // a business-object id filter.
        if (CollectionUtils.isEmpty(attFileIds)) {
            return Collections.emptyList();
        }
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam();
        // Start and end dates, the authorization check and the attendance status are all cleared,
        // so every version of the given files comes back, whatever the current user may see. Only
        // the caller's filter and usable statuses narrow the result.
        attFileQueryParam.setStartDate(null);
        attFileQueryParam.setEndDate(null);
        attFileQueryParam.setAuthCheck(Boolean.FALSE);
        // The ids are matched as business-object ids, not version ids, so one id can return
        // several versions.
        attFileQueryParam.setSetBoIds(Sets.newHashSet(attFileIds));
        attFileQueryParam.setAttStatus(null);
        attFileQueryParam.setqFilter(qFilter);
        if (HRStringUtils.isNotEmpty(queryProperty)) {
            attFileQueryParam.setProperties(queryProperty);
        }
        if (WTCCollections.isNotEmpty(usableStatus)) {
            attFileQueryParam.setUsableStatus(usableStatus);
        }
        List<DynamicObject> attFiles = SupSignHelper.queryAttFile(attFileQueryParam);
        LOG.info("SignCardbatchService.getAttFiles attFileIds.size={},attFiles.size={}", attFileIds.size(), attFiles.size());
        return attFiles;
    }
    /**
     * 保存打卡快照数据
     *
     * @param listDatas 签卡记录列表
     */
    public static List<DynamicObject> genPunchCardByListDataList(List<DynamicObject> listDatas) {
        // An empty or null list returns a new mutable list, not a shared empty one, so callers may
        // still add to it.
        if (CollectionUtils.isEmpty(listDatas)) {
            return new ArrayList<>(0);
        }
        List<DynamicObject> punchCardList = new ArrayList<>(listDatas.size());
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_signcard");
        // Time zones are loaded in one query for all rows and then looked up per row in
        // setSupSignInfo. On a repeated id the later object wins.
        Set<Long> timeZoneSetId = listDatas.stream().map(listDataDy -> listDataDy.getLong("supsigninfo.timezone.id")).collect(Collectors.toSet());
        List<DynamicObject> timeZoneList = SupSignHelper.getTimeZone(timeZoneSetId);
        Map<Long, DynamicObject> timeZoneMap = timeZoneList.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (existing, replacement) -> replacement));
        // User and time are read once, so every snapshot in the batch gets the same creator,
        // modifier and timestamps.
        long userId = RequestContext.get().getCurrUserId();
        Date now = WTCDateUtils.toDate(LocalDateTime.now());
        // The entity type is taken from the first row only, so every row in the list must share
        // one type. It decides whether a missing source falls back to the preset sign source.
        String entityType = listDatas.get(0).getDynamicObjectType().getName();

        for (DynamicObject listDataDy : listDatas) {
            DynamicObject punchCardDy = serviceHelper.generateEmptyDynamicObject();
            // The snapshot reuses the list row's id, so each row maps to exactly one punch-card
            // record, and a rerun updates that record instead of adding a new one.
            punchCardDy.set("id", listDataDy.get("id"));

            // The "attfilev" reference must be set on every row, because its organization is read
            // without a null check.
            DynamicObject attFileV = listDataDy.getDynamicObject("attfilev");
            punchCardDy.set("org", attFileV.get("org"));
            punchCardDy.set("employee", listDataDy.get("employee"));
            punchCardDy.set("attfile", attFileV);
            punchCardDy.set("attfilebo", listDataDy.get("attfile"));
            punchCardDy.set("attcard", listDataDy.get("card"));
            DynamicObject signInfoDy = listDataDy.getDynamicObject("supsigninfo");
            // The preset source is applied only when the rows are of type "wtpm_supsignlist".
            // Other list types keep a null source.
            setSupSignInfo(signInfoDy, punchCardDy, timeZoneMap, "wtpm_supsignlist".equals(entityType));

            punchCardDy.set("creator", userId);
            punchCardDy.set("createtime", now);
            punchCardDy.set("modifier", userId);
            punchCardDy.set("modifytime", now);
            punchCardList.add(punchCardDy);
        }
        // Must run before the save: it swaps in loaded existing records, so rows already present
        // are updated rather than inserted again. The returned list can be shorter and in a
        // different order.
        punchCardList = recoverExistsPunchCard(punchCardList);
        if (!CollectionUtils.isEmpty(punchCardList)) {
            // requiresNew gives the save its own transaction, so it commits or rolls back apart
            // from the caller's transaction.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    SupSignHelper.savePunchCard(punchCardList);
                } catch (Exception throwable) {
                    // Marks the inner transaction for rollback before the error goes on, so no
                    // part of the batch stays saved. The error is then rethrown as a
                    // KDBizException that carries the original message.
                    tx.markRollback();
                    String errorMsg = throwable.getMessage();
                    LOG.warn("SupSignTaskHandleService.afterProcess.Exception:{}", errorMsg);
                    throw new KDBizException(throwable, new ErrorCode("", errorMsg));
                }
            }
        }
        return punchCardList;
    }

    /**
     * 保存打卡快照数据
     *
     * @param dataEntities 单据实体数组
     */
    public static void genPunchCardByBillEntity(final DynamicObject[] dataEntities) {
        // A null or empty array does nothing and saves nothing.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        LOG.info("SignCardBatchService.genPunchCardByBillEntity.init data");
        List<DynamicObject> punchCardList = new ArrayList<>(dataEntities.length);
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_signcard");
        // 收集补签信息与人员档案
        List<DynamicObject> supSignInfoList = new ArrayList<>(dataEntities.length);
        // Business-object ids of the files are gathered first, so card history for all of them is
        // loaded in one query. The resulting map is keyed by that id.
        Set<Long> attFileBoIds = Sets.newHashSetWithExpectedSize(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            supSignInfoList.addAll(dataEntity.getDynamicObjectCollection("entryentity"));
            attFileBoIds.add(dataEntity.getLong("attfile.id"));
        }
        Map<Long, List<DynamicObject>> cardMap = SupSignHelper.queryCardHis(attFileBoIds);
        // Time zone ids come from every entry row of every bill, so a single lookup covers the
        // whole batch.
        Set<Long> timeZoneSetId = supSignInfoList.stream().map(item -> item.getLong("timezone.id")).collect(Collectors.toSet());
        long userId = RequestContext.get().getCurrUserId();
        Date now = WTCDateUtils.toDate(LocalDateTime.now());
        List<DynamicObject> timeZoneList = SupSignHelper.getTimeZone(timeZoneSetId);
        Map<Long, DynamicObject> timeZoneMap = timeZoneList.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (existing, replacement) -> replacement));

        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection signInfoColl = dataEntity.getDynamicObjectCollection("entryentity");
            // "attfilebasef7" is the file version whose organization goes onto each snapshot. It
            // has to be present, because it is read without a null check.
            DynamicObject attFileV = dataEntity.getDynamicObject("attfilebasef7");
            for (DynamicObject signInfoDy : signInfoColl) {
                DynamicObject punchCardDy = serviceHelper.generateEmptyDynamicObject();
                // Each snapshot takes the id of its entry row, not the bill's id, so a bill with
                // three entry rows gives three punch-card records.
                punchCardDy.set("id", signInfoDy.get("id"));
                punchCardDy.set("org", attFileV.get("org"));
                punchCardDy.set("employee", dataEntity.get("employee"));
                punchCardDy.set("attfile", attFileV);
                punchCardDy.set("attfilebo", dataEntity.get("attfile"));
                // The card number is chosen from card history by each row's sign date, so rows of
                // one bill on different dates can get different cards.
                setSignCardAttCard(punchCardDy, cardMap, dataEntity, signInfoDy);
                // isAd is always true here, so an entry row without a source always gets the
                // preset sign source.
                setSupSignInfo(signInfoDy, punchCardDy, timeZoneMap, true);
                punchCardDy.set("modifier", userId);
                punchCardDy.set("modifytime", now);
                punchCardDy.set("creator", userId);
                punchCardDy.set("createtime", now);
                punchCardList.add(punchCardDy);
            }
        }
        // Has to come before the save, for the same reason as in the list-based method: existing
        // records are reused so the save updates them.
        punchCardList = recoverExistsPunchCard(punchCardList);
        LOG.info("SignCardBatchService.genPunchCardByBillEntity.init data end");
        if (!CollectionUtils.isEmpty(punchCardList)) {
            // Same isolated transaction as the list-based method: any failure rolls back the whole
            // batch and is rethrown as a KDBizException.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    SupSignHelper.savePunchCard(punchCardList);
                    LOG.info("SignCardBatchService.genPunchCardByBillEntity.savePunchCard end size={}", punchCardList.size());
                } catch (Exception throwable) {
                    tx.markRollback();
                    String errorMsg = throwable.getMessage();
                    LOG.warn("SupSignTaskHandleService.genPunchCardByBillEntity.Exception:{}", errorMsg);
                    throw new KDBizException(throwable, new ErrorCode("", errorMsg));
                }
            }
        }
    }

    /**
     * 已存在的快照数据复用已有数据对象
     */
    private static List<DynamicObject> recoverExistsPunchCard(List<DynamicObject> punchCardList) {
        // A null or empty list is returned as it is, with no query.
        if (WTCCollections.isNotEmpty(punchCardList)) {
            Set<Long> punchCardIds = punchCardList.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
            HRBaseServiceHelper signCardHelper = new HRBaseServiceHelper("wtpm_signcard");
            // Loads every existing record whose id matches a new snapshot. New objects are swapped
            // out only where a record is found.
            DynamicObject[] signCardDyArr = signCardHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", punchCardIds)});
            if (signCardDyArr == null || signCardDyArr.length == 0) {
                LOG.info("SignCardBatchService.recoverExistsPunchCard signCardDyArr is empty");
                return punchCardList;
            }
            LOG.info("SignCardBatchService.recoverExistsPunchCard signCardDyArr.size:{}", signCardDyArr.length);
            // If ids repeat in the input, only the first snapshot per id is kept. So the returned
            // list holds one object per distinct id, in the map's iteration order.
            Map<Long, DynamicObject> punchCardMap = punchCardList.stream()
                    .collect(Collectors.toMap(item -> item.getLong("id"), Function.identity(), (o1, o2) -> o1));
            Map<Long, DynamicObject> existsPunchCardMap = Arrays.stream(signCardDyArr)
                    .collect(Collectors.toMap(item -> item.getLong("id"), Function.identity(), (o1, o2) -> o1));
            for (Map.Entry<Long, DynamicObject> entry : punchCardMap.entrySet()) {
                Long key = entry.getKey();
                DynamicObject punchCardDy = entry.getValue();
                DynamicObject existsPunchCardDy = existsPunchCardMap.get(key);
                if (existsPunchCardDy != null) {
                    // Copies the freshly built values onto the loaded object, so it keeps its
                    // persisted state and is saved as an update of the existing row.
                    HRDynamicObjectUtils.copy(punchCardDy, existsPunchCardDy);
                    // 重新设置ID，防止因属性拷贝被修改
                    existsPunchCardDy.set("id", key);
                    entry.setValue(existsPunchCardDy);
                }
            }
            // Returns a new list from the map values, so for example three inputs where two share
            // id 7 and id 7 already exists give two objects, one of them the loaded record for 7.
            return Lists.newArrayList(punchCardMap.values());
        }
        return punchCardList;
    }

    /**
     * 设置快照签卡信息
     */
    private static void setSupSignInfo(DynamicObject signInfoDy, DynamicObject punchCardDy, Map<Long, DynamicObject> timeZoneMap, boolean isAd) {
        // The hour offset defaults to zero when the row has no time zone or its id is not in the
        // preloaded map. In that case the UTC point equals the local point.
        int timeDif = 0;
        DynamicObject timeZoneDy = signInfoDy.getDynamicObject("timezone");
        if (timeZoneDy != null) {
            long timeZoneId = timeZoneDy.getLong("id");
            // The row's own time zone object is replaced by the preloaded one, because "timedif"
            // is read from the loaded copy.
            timeZoneDy = timeZoneMap.get(timeZoneId);
            if (timeZoneDy != null) {
                timeDif = timeZoneDy.getInt("timedif");
            }
        }
        Date signDate = signInfoDy.getDate("signdate");
        Date signPoint = WTCDateUtils.getDate(signDate, signInfoDy.getInt("suppleworktime"));
        LocalDateTime signPointLocal = WTCDateUtils.toLocalDateTime(signPoint);
        // The offset is subtracted to get UTC. For example, a sign point of 09:00 with timedif 8
        // gives 09:00 plus -8 hours, which is 01:00 UTC.
        LocalDateTime signPointUtc = signPointLocal.plusHours(timeDif * -1L);
        // Three forms of the time are stored: the bare sign date, the local sign point from date
        // plus work time, and the UTC point worked out above.
        punchCardDy.set("signpointshort", signDate);
        punchCardDy.set("signpoint", signPoint);
        punchCardDy.set("signpointutc", WTCDateUtils.toDate(signPointUtc));
        Object source = signInfoDy.get("source");
        // The preset source is used only when the row's own source is null and the caller allows
        // the fallback. Otherwise the row's value is copied, even if it is null.
        if (source == null && isAd) {
            punchCardDy.set("source", signSource);
        } else {
            punchCardDy.set("source", source);
        }
        punchCardDy.set("device", signInfoDy.get("equipment"));
        punchCardDy.set("remark", signInfoDy.get("remark"));
        // Every snapshot built here is written with status "1", whatever state the source row was
        // in.
        punchCardDy.set("status", "1");
        punchCardDy.set("accesstag", signInfoDy.get("accesstag"));
        punchCardDy.set("pointtag", signInfoDy.get("pointtag"));
        punchCardDy.set("timezone", signInfoDy.get("timezone"));
        punchCardDy.set("applyreason", signInfoDy.get("applyreason"));
    }

    /**
     * 设置签卡打卡卡号
     */
    private static void setSignCardAttCard(DynamicObject punchCardDy, Map<Long, List<DynamicObject>> cardMap, DynamicObject dataEntity, DynamicObject signInfoDy) {
        // Card history is looked up by the file's business-object id, which matches the key used
        // when the history was loaded.
        Long attFileBoId = dataEntity.getLong("attfile.id");
        List<DynamicObject> cardHisList = cardMap.get(attFileBoId);
        Date signDate = signInfoDy.getDate("signdate");
        // A file without history, or with no range covering the sign date, gets an empty card
        // number instead of null.
        punchCardDy.set("attcard", getCardHisByDate(cardHisList, signDate));
    }

    /**
     * 过滤有效日期卡号历史，获取卡号
     */
    public static String getCardHisByDate(List<DynamicObject> cardHisList, Date date) {
        // Null or empty history gives an empty string.
        if (CollectionUtils.isEmpty(cardHisList)) {
            return "";
        }
        // Both range ends are inclusive. For example, a range from 1 March to 31 March matches 1
        // March and 31 March. If ranges overlap, findAny may return any matching entry.
        Optional<DynamicObject> any = cardHisList.stream()
                .filter(item -> date.compareTo(item.getDate("startdate")) >= 0 && date.compareTo(item.getDate("enddate")) <= 0)
                .findAny();
        if (any.isPresent()) {
            return any.get().getString("card");
        }
        return "";
    }

    /**
     * 获取当前单据支持范围人员
     *
     * @param dataEntity 单据实体
     */
    public static List<Map<String, Object>> getCurrentAttFilesBoIds(DynamicObject dataEntity) {
        // Picks the reader by the bill's layout: many-to-one bills read their per-person entry,
        // and the others work out scope from selected persons and organizations.
        boolean isMulPri = billIsMulPri(dataEntity);
        if (isMulPri) {
            return getMulPriSupAttFiles(dataEntity);
        }
        return getMulPubSupAttFiles(dataEntity);
    }

    /**
     * 查询批量单据下的选中人员
     */
    public static List<Map<String, Object>> getBatchBillAttFileIds(ApplyReqVo applyReqVo) {
        String taskCategory = applyReqVo.getTaskCategory();
        long billId = applyReqVo.getBillId();
        // Properties are read through the "attfile." prefix, so the matching prefixed mapper must
        // be used when building the maps.
        String queryProp = "attfile.id,attfile.boid,attfile.employee.id,attfile.org.id,attfile.atttag.id";
        List<DynamicObject> dataList;
        // The supplementary-sign task reads batch bill details. Any other category reads sign-card
        // list rows.
        if ("wtpm_supsign".equals(taskCategory)) {
            dataList = SupSignHelper.queryBatchBillDetailByBillId(Lists.newArrayList(billId), null, queryProp);
        } else {
            dataList = SignCardApplyHelper.querySignCardListPropByBillIds(Lists.newArrayList(billId), null, queryProp);
        }
        if (WTCCollections.isNotEmpty(dataList)) {
            Set<Long> attFileIdSet = Sets.newHashSetWithExpectedSize(dataList.size());
            // The filter keeps a row only the first time its file version id is added to the set,
            // so duplicate rows for the same version appear once, in their first position.
            List<DynamicObject> disAttFileDataList = dataList.stream().filter(item -> attFileIdSet.add(item.getLong("attfile.id")))
                    .collect(Collectors.toList());
            List<Map<String, Object>> attFileMapList = new ArrayList<>(disAttFileDataList.size());
            for (DynamicObject attFile : disAttFileDataList) {
                attFileMapList.add(setTaskParamsOfAttFileHavePrefix(attFile));
            }
            return attFileMapList;
        }
        // An empty or missing result returns an immutable empty list.
        return Collections.emptyList();
    }

    /**
     * 查询单据下的多对一补充人员
     *
     * @param dataEntity 单据实体
     */
    private static List<Map<String, Object>> getMulPriSupAttFiles(DynamicObject dataEntity) {
        // Reads the many-to-one entry, where each row names one person's file.
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentitymultipri");
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> attFileList = new ArrayList<>(dynamicObjectCollection.size());
        Set<Long> attFileBoIdSet = Sets.newHashSetWithExpectedSize(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            DynamicObject attFile = dynamicObject.getDynamicObject("multipriattfile");
            // Rows without a file are skipped.
            if (attFile != null) {
                // 人员去重
                long attFileBoId = attFile.getLong("boid");
                // Dedup uses the business-object id, so two rows with different versions of the
                // same file give only the first version's map.
                if (attFileBoIdSet.add(attFileBoId)) {
                    attFileList.add(setTaskParamsOfAttFile(attFile));
                }
            }
        }
        return attFileList;
    }

    /**
     * 查询单据下的一对多补充人员
     *
     * @param dataEntity 单据实体
     */
    public static List<Map<String, Object>> getMulPubSupAttFiles(DynamicObject dataEntity) {
        // Either flag can be off on its own. With both off, the result is always empty.
        boolean withOrg = dataEntity.getBoolean("withorg");
        boolean withPerson = dataEntity.getBoolean("withperson");

        List<Long> includeAttFileBoIds = new ArrayList<>(16);
        List<Map<String, Object>> attFileMapList = new ArrayList<>(16);
        Set<Long> adminOrgIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> excludeAttFileBoIds = Sets.newHashSetWithExpectedSize(16);
        // 获取选择人员
        if (withPerson) {
            log("SignCardBatchService.getMulPubSupAttFiles withPerson begin");
            getSelectPerson(dataEntity, includeAttFileBoIds, attFileMapList);
            log("SignCardBatchService.getMulPubSupAttFiles withPerson end");
        }
        // 获取所有选择行政组织正向人员
        if (withOrg) {
            // Fills the organization set, with sub-organizations included, and the exclusion set
            // as out-parameters.
            getSelectAdminOrgAndExcludeAttFile(dataEntity, adminOrgIds, excludeAttFileBoIds, includeAttFileBoIds);
        }
        // 查询行政组织正向人员
        if (!CollectionUtils.isEmpty(adminOrgIds)) {
            // The sign dates of the supplementary entry set the date window for the organization
            // query.
            DynamicObjectCollection supSignInfoColl = dataEntity.getDynamicObjectCollection("entryentitysupinfo");
            AttFileQueryParam attFileQueryParam = new AttFileQueryParam();
            // 获取日期范围
            getApplyDateRangeFilter(supSignInfoColl, "signdate", attFileQueryParam);
            attFileQueryParam.setAffiliateAdminOrgSetIds(adminOrgIds);
            // 组织范围内排除 选中人员、选择组织下选中排除人员
            excludeAttFileBoIds.addAll(includeAttFileBoIds);
            if (!CollectionUtils.isEmpty(excludeAttFileBoIds)) {
                attFileQueryParam.setBoDelSetIds(excludeAttFileBoIds);
            }
            // Asks the query for current versions, within the date window set above, of files
            // belonging to the organizations.
            attFileQueryParam.setBeCurrent(Boolean.TRUE);
            // 人员版本范围不受权限影响
            attFileQueryParam.setAuthCheck(Boolean.FALSE);
            // 人员版本范围不受状态影响
            attFileQueryParam.setAttStatus(null);
            // These property paths match the keys read by setTaskParamsOfAttFile, so every map
            // built from this query is filled.
            attFileQueryParam.setProperties(WTCStringUtils.joinOnComma("employee.id", "boid", "id", "org.id", "atttag.id"));
            // The bill's organization further limits the files only when it is set.
            if (dataEntity.get("org") != null) {
                attFileQueryParam.setOrgId(dataEntity.getDynamicObject("org").getLong("id"));
            }
            log("SignCardBatchService.getMulPubSupAttFiles.queryAttFile.begin");
            StopWatch watch = StopWatch.createStarted();
            List<DynamicObject> attFileList = SupSignHelper.queryAttFile(attFileQueryParam);
            watch.stop();
            log("SignCardBatchService.getMulPubSupAttFiles.queryAttFile.size={},time={}ms", attFileList.size(), watch.getTime());
            for (DynamicObject attFile : attFileList) {
                attFileMapList.add(setTaskParamsOfAttFile(attFile));
            }
        }
        return attFileMapList;
    }

    /**
     * 保证参数一致性，统一参数处理
     *
     * @param attFile 人员版本
     */
    private static Map<String, Object> setTaskParamsOfAttFile(DynamicObject attFile) {
        Map<String, Object> attFileMap = Maps.newHashMapWithExpectedSize(5);
        attFileMap.put("attFileId", attFile.getLong("id"));
        attFileMap.put("attFileBoId", attFile.getLong("boid"));
        attFileMap.put("attPersonId", attFile.getLong("employee.id"));
        attFileMap.put("org", attFile.getLong("org.id"));
        attFileMap.put("attTagId", attFile.getLong("atttag.id"));
        return attFileMap;
    }

    /**
     * 保证参数一致性，统一参数处理 带有attfile前缀属性
     *
     * @param attFile 人员版本
     */
    private static Map<String, Object> setTaskParamsOfAttFileHavePrefix(DynamicObject attFile) {
        Map<String, Object> attFileMap = Maps.newHashMapWithExpectedSize(5);
        attFileMap.put("attFileId", attFile.getLong("attfile.id"));
        attFileMap.put("attFileBoId", attFile.getLong("attfile.boid"));
        attFileMap.put("attPersonId", attFile.getLong("attfile.employee.id"));
        attFileMap.put("org", attFile.getLong("attfile.org.id"));
        attFileMap.put("attTagId", attFile.getLong("attfile.atttag.id"));
        return attFileMap;
    }

    /**
     * 根据选择补充时间，求出查询日期范围
     */
    private static void getApplyDateRangeFilter(DynamicObjectCollection supSignInfoEntry, String propKey, AttFileQueryParam attFileQueryParam) {
        // The dates are copied into a new list and sorted, so the entry's own row order is not
        // changed.
        List<Date> signDates = new ArrayList<>(supSignInfoEntry.size());
        for (DynamicObject signCardInfo : supSignInfoEntry) {
            Date date = signCardInfo.getDate(propKey);
            signDates.add(date);
        }
        signDates.sort(Date::compareTo);
        // The earliest and latest dates become an inclusive query window. For example, rows on 5,
        // 2 and 9 June give 2 June to 9 June.
        Date beginDate = signDates.get(0);
        Date endDate = signDates.get(signDates.size() - 1);
        attFileQueryParam.setStartDate(beginDate);
        attFileQueryParam.setEndDate(endDate);
    }

    /**
     * 获取选中人员
     */
    private static void getSelectPerson(DynamicObject dataEntity, List<Long> includeAttFileBoIds, List<Map<String, Object>> attFileMapList) {
        // Selected persons come from the "entryentityperson" entry. Missing or empty entries add
        // nothing.
        DynamicObjectCollection extraPersonColl = dataEntity.getDynamicObjectCollection("entryentityperson");
        if (CollectionUtils.isEmpty(extraPersonColl)) {
            return;
        }
        for (DynamicObject dynamicObject : extraPersonColl) {
            // 获取人员信息
            DynamicObject attFile = dynamicObject.getDynamicObject("exteaattfile");
            // Rows without a file are skipped. For each kept row the map and the business-object
            // id are added in step, so the two out-lists stay aligned.
            if (attFile != null) {
                long boid = attFile.getLong("boid");
                attFileMapList.add(setTaskParamsOfAttFile(attFile));
                includeAttFileBoIds.add(boid);
            }
        }
    }

    /**
     * 获取选中的行政组织与排除人员
     */
    public static void getSelectAdminOrgAndExcludeAttFile(DynamicObject dataEntity, Set<Long> adminOrgIds, Set<Long> excludeAttFileBoIds, List<Long> includeAttFileBoIds) {
        log("SignCardBatchService.getSelectAdminOrgAndExcludeAttFile begin");
        DynamicObjectCollection orgColl = dataEntity.getDynamicObjectCollection("entryentityorg");
        if (CollectionUtils.isEmpty(orgColl)) {
            return;
        }
        for (DynamicObject entryOrgDy : orgColl) {
            String orgType = entryOrgDy.getString("orgtype");
            long orgClassId = entryOrgDy.getLong("orgclass.id");
            // 组织为行政组织
            if ("haos_adminorghrf7".equals(orgType)) {
                adminOrgIds.add(orgClassId);
                DynamicObjectCollection excludePersonColl = entryOrgDy.getDynamicObjectCollection("excperson");
                if (!CollectionUtils.isEmpty(excludePersonColl)) {
                    excludePersonColl.forEach(excludePersonDy -> {
                        DynamicObject dynamicObject = excludePersonDy.getDynamicObject("fbasedataid");
                        // 获取人员信息
                        if (dynamicObject != null) {
                            long attFileBoId = dynamicObject.getLong("boid");
                            // 若已存在与补充人员中，则排除
                            if (!includeAttFileBoIds.contains(attFileBoId)) {
                                excludeAttFileBoIds.add(attFileBoId);
                            }
                        }
                    });
                }
            }
        }
        log("SignCardBatchService.getSelectAdminOrgAndExcludeAttFile begin");
        // Expansion to sub-organizations happens only after all rows are read, so one lookup
        // covers every chosen organization.
        if (!CollectionUtils.isEmpty(adminOrgIds)) {
            log("SignCardBatchService.getSubAdminOrg begin");
            List<Long> subOrgIdList = getSubAdminOrg(Lists.newArrayList(adminOrgIds));
            // The result holds the original ids as well, and the set absorbs those duplicates.
            adminOrgIds.addAll(subOrgIdList);
            log("SignCardBatchService.getSubAdminOrg begin");
        }
    }

    /**
     * 行政组织下级组织
     *
     * @param adminOrgList 行政组织Id
     */
    public static List<Long> getSubAdminOrg(List<Long> adminOrgList) {
        StopWatch watch = StopWatch.createStarted();
        // Sub-organizations are looked up as of the current date, not the dates on the bill.
        List<Map<String, Object>> adminOrgAllSubList = WTCOrgQuerySupport.getInstance().batchGetAllSubOrg(adminOrgList, new Date());
        // Each result entry's "orgId" is cast straight to Long, so the lookup has to supply boxed
        // longs under that key.
        List<Long> subOrgIdList = adminOrgAllSubList.stream().map(item -> (Long) item.get("orgId")).collect(Collectors.toList());
        // The input ids are appended, so the returned list always contains the chosen
        // organizations along with all their descendants.
        subOrgIdList.addAll(adminOrgList);
        watch.stop();
        LOG.info("SignCardBatchService.getSubAdminOrg.time:{}", watch.getTime());
        return subOrgIdList;
    }


    /**
     * 获取批量单据补充申请中补签时间范围日期
     */
    public static Tuple<Date, Date> getBatchApplyDateRange(DynamicObject dataEntity) {
        // Uses the same layout check as getCurrentAttFilesBoIds, so the range is taken from the
        // entry that actually holds the dates.
        boolean isMulPriSup = billIsMulPri(dataEntity);
        List<Date> allApplyDate;
        if (isMulPriSup) {
            DynamicObjectCollection mulPriSupInfo = dataEntity.getDynamicObjectCollection("entryentitymultipri");
            if (CollectionUtils.isEmpty(mulPriSupInfo)) {
                allApplyDate = null;
            } else {
                // Many-to-one bills keep their dates in "prisigndate". The other layout uses
                // "signdate" of the supplementary entry.
                allApplyDate = mulPriSupInfo.stream().map(item -> item.getDate("prisigndate")).collect(Collectors.toList());
            }
        } else {
            DynamicObjectCollection supSignInfoEntry = dataEntity.getDynamicObjectCollection("entryentitysupinfo");
            if (CollectionUtils.isEmpty(supSignInfoEntry)) {
                allApplyDate = null;
            } else {
                allApplyDate = supSignInfoEntry.stream().map(item -> item.getDate("signdate")).collect(Collectors.toList());
            }
        }
        // An empty or missing entry gives a tuple of two nulls, which callers must handle.
        if (allApplyDate == null) {
            return new Tuple<>(null, null);
        }
        allApplyDate.sort(Date::compareTo);
        // Sorting the collected list gives the earliest date first and the latest last. For
        // example, 12, 3 and 7 May give (3 May, 12 May).
        return new Tuple<>(allApplyDate.get(0), allApplyDate.get(allApplyDate.size() - 1));
    }

    /**
     * 判断单据中是否多对一格式
     */
    public static boolean billIsMulPri(DynamicObject dataEntity) {
        boolean isMulPriSup = false;
        // A bill type without the "batchsuptype" property is always treated as one-to-many.
        if (dataEntity.containsProperty("batchsuptype")) {
            String batchSupType = dataEntity.getString("batchsuptype");
            isMulPriSup = "1".equals(batchSupType);
        }
        return isMulPriSup;
    }

    /**
     * 获取CSM 行列数据权限
     *
     * @param propKey 主子集权限接口所需字段
     * @param entityId csm获取指定实体主键id
     * @param appNumber 应用的AppId
     * @return 行列数据权限
     */
    public static QFilter getDataRuleForBdProp(String propKey, String entityId, String appNumber) {
        // 超级用户不过滤权限
        if (WtbsBusinessUtils.isSuperUser() || HRStringUtils.isEmpty(appNumber) || HRStringUtils.isEmpty(entityId)) {
            return null;
        }
        IHRCSMService iHRCSMService = HRCSMServiceImpl.getInstance();
        // The rule is fetched for the current user. The empty map is passed as an extra argument.
        return iHRCSMService.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), appNumber, entityId, propKey, "47150e89000000ac", new HashMap<>(1));
    }

    /**
     * 判断补充申请提交是否部分成功
     */
    public static boolean isPartSuccessSubmit() {
        // Reads a bill system parameter: value "2" means submission may partly succeed. Any other
        // value, null included, gives false.
        BillSystemParam billSystemParam = SystemParamQueryUtil.getBillSystemParam();
        String checkSubmitType = billSystemParam.getCheckSubmitType();
        return "2".equals(checkSubmitType);
    }

    /**
     * 【层级IN (人员版本信息Id，人员Id, 日期) KEY】获取【EXRECORD】
     *
     * @param exRecordQueryList 混合条件【人员版本信息id，人员id，日期】
     * @return EXRECORD 集合
     */
    public static Map<Long, List<DynamicObject>> getExRecordByAttPersonAndDate(List<ExRecordQuery> exRecordQueryList) {
        // Only the person and date of each query are used for the database query, so the request
        // list must not be empty or the date bounds cannot be read.
        Set<Long> employeeIdSet = Sets.newHashSetWithExpectedSize(exRecordQueryList.size());
        Set<Date> recordDateSet = Sets.newHashSetWithExpectedSize(exRecordQueryList.size());
        for (ExRecordQuery exRecordQuery : exRecordQueryList) {
            employeeIdSet.add(exRecordQuery.getEmployeeId());
            recordDateSet.add(exRecordQuery.getRecordDate());
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtte_exrecord");
        String queryField = "employee,recorddate,exattributeid,exprocessid,attfileid,attitemid";
        QFilter qFilter = new QFilter("employee", "in", employeeIdSet);
        // The query takes every record of the given persons between the earliest and latest dates,
        // a wider set than the exact pairs asked for. For example, (A, 3 Jan) and (B, 10 Jan)
        // fetch records of both persons for 3 to 10 Jan, so callers must match exact keys
        // themselves.
        List<Date> recordDateList = recordDateSet.stream().sorted().collect(Collectors.toList());
        Date beginDate = recordDateList.get(0);
        Date endDate = recordDateList.get(recordDateList.size() - 1);
        QFilter dateFilter = new QFilter("recorddate", ">=", beginDate);
        dateFilter.and(new QFilter("recorddate", "<=", endDate));
        // 原始查询
        DynamicObject[] exRecordArr = serviceHelper.queryOriginalArray(queryField, new QFilter[]{qFilter, dateFilter});
        // Grouped by the stored file id, not by person, so a person with several file versions
        // spans several groups.
        return Arrays.stream(exRecordArr).collect(Collectors.groupingBy(item -> item.getLong("attfileid")));
    }

    /**
     * 统计月度，统计考勤天数计算标志——签卡计算
     *
     * @return true成立，false不成立
     */
    public static boolean isCalcCountBySignCard() {
        // Reads a bill system parameter: value "2" means monthly attendance day counts are based
        // on sign cards. Any other value gives false.
        BillSystemParam billSystemParam = SystemParamQueryUtil.getBillSystemParam();
        String supCountCalType = billSystemParam.getSupCountCalType();
        return "2".equals(supCountCalType);
    }

    /**
     * Writes only at debug level, and the level check avoids building log calls when debug is off.
     */
    private static void log(String log, Object... params) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(log, params);
        }
    }

    /**
     * 批量移除分录数据缓存
     *
     * @param dataEntities 数据实体
     * @param entryKey 分录标识
     * @param bsEntityId 实体标识
     */
    public static void batchRemoveEntryCache(final DynamicObject[] dataEntities, final String entryKey, final String bsEntityId) {
        // A null or empty array does nothing.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        try {
            List<Object> infoPkIds = new ArrayList<>(16);
            for (DynamicObject dynamicObject : dataEntities) {
                // Entities whose entry collection is empty or missing are skipped, so only ids of
                // real entry rows are gathered.
                DynamicObjectCollection supsignInfoColl = dynamicObject.getDynamicObjectCollection(entryKey);
                if (WTCCollections.isEmpty(supsignInfoColl)) {
                    continue;
                }
                List<Long> pkIds = supsignInfoColl.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
                infoPkIds.addAll(pkIds);
            }
            if (WTCCollections.isNotEmpty(infoPkIds)) {
                // The cache is keyed by the entity id passed in, which must be the entity that
                // owns the entry rows, so that their primary keys match cached objects.
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bsEntityId);
                DataEntityCacheManager cacheManager = new DataEntityCacheManager(mainEntityType);
                // All gathered ids are removed in one call. Any error in collecting or removing is
                // logged and swallowed, so the business operation goes on.
                cacheManager.removeByPrimaryKey(infoPkIds.toArray());
            }
        } catch (Exception ex) {
            // 缓存移除，不影响主要业务逻辑
            LOG.warn("SignCardBatchService.batchRemoveEntryCache error", ex);
        }
    }
}
