/*
 * Handles changes to approved supplementary sign (补签) bills: opening the change form from a list,
 * bill or mobile view, checking whether a change is allowed, showing a bill's chain of changes,
 * and applying a change that has taken effect. A change bill is a copy of an approved bill. Its
 * "parent" points to the bill it changes and its "originalid" points to the bill whose entries own
 * the sign cards. On the back-end path, changeEffectEvent filters the incoming change bills.
 * handleSignCardByChangeData then flips sign card statuses by comparing each entry's cancel flag
 * with the parent's, and returns invalidate and reactivate copies that drive quota-pool updates
 * and card re-matching. Form helpers run on one shared instance and share the static keys used for
 * data-lock lookups.
 */
package kd.wtc.wtpm.business.signcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.mobile.BillContainerService;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.concurrent.WTCMutexHelper;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtpm.business.cardmatch.SignCardService;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;
import kd.wtc.wtpm.vo.suppleapply.AdTriggerMatch;

/**
 * Holds no per-call state; callers reach it through getInstance, and every method reads what it
 * needs from the view, model or database on each call.
 */
public class SupSignChangeService {
    /**
     * Operation key written into lock lookups and passed to WTCMutexHelper.release, so both sides
     * must use the same "modify" value.
     */
    private static String OPERATE_KEY = "modify";
    /**
     * Column names in the bos_datalock entity that currentUserHasMutex filters on to find a lock
     * row for one object, entity, operation and user.
     */
    private static String MUTEX_OPERATE_KEY = "operationkey";
    private static String MUTEX_ENTITY_ID = "entitykey";
    private static String MUTEX_PK_ID = "objectid";
    private static String MUTEX_DATA_LOCK_USER = "user";

    private static String CHANGENUM = "changenum";
    /**
     * Keys of the map returned by handleSignCardByChangeData; changeEffectEvent reads the two
     * lists back with these same keys.
     */
    private static String INVALIDATE = "invalidate";
    private static String REACTIVATE = "reactivate";

    private final static Log LOG = LogFactory.getLog(SupSignChangeService.class);
    private static SupSignChangeService instance = null;

    /**
     * Creates the shared instance lazily on first call; since the class keeps no mutable fields,
     * every caller gets the same behaviour from it.
     */
    public static SupSignChangeService getInstance() {
        if (instance == null) {
            instance =  new SupSignChangeService();
        }
        return instance;
    }

    /**
     * Sets the tab caption only for an existing bill: with no pk, or with a form id outside the
     * four known ones, the caption is left as it was.
     */
    public void preOpenFormOfSetCaption(BillShowParameter billShowParameter) {
        Object pkId = billShowParameter.getPkId();
        if (pkId == null) {
            return;
        }
        String formId = billShowParameter.getFormId();
        String caption;
        if (HRStringUtils.equals("wtpm_supsignpc", formId)) {
            caption = ResManager.loadKDString("为他人申请补签", "SupSignChangeService_0", "wtc-wtpm-business", new Object[0]);
        } else if (HRStringUtils.equals("wtpm_supsignpcchange", formId)) {
            caption = ResManager.loadKDString("为他人申请补签变更", "SupSignChangeService_1", "wtc-wtpm-business", new Object[0]);
        } else if (HRStringUtils.equals("wtpm_supsignself", formId)) {
            caption = ResManager.loadKDString("补签申请", "SupSignChangeService_2", "wtc-wtpm-business", new Object[0]);
        } else if (HRStringUtils.equals("wtpm_supsignselfchange", formId)) {
            caption = ResManager.loadKDString("补签申请变更", "SupSignChangeService_3", "wtc-wtpm-business", new Object[0]);
        } else {
            return;
        }

        // The record is always read through the wtpm_supsignpc entity, whatever the form id. If it
        // has an attendance file, the caption becomes the chosen text plus "-" plus the file's
        // localized name.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtpm_supsignpc");
        final DynamicObject dy = helper.queryOne(pkId);
        final DynamicObject attFile = dy.getDynamicObject("attfile");
        if (attFile != null) {
            caption = caption + "-" + attFile.getLocaleString("name");
        }
        billShowParameter.setCaption(caption);
    }

    /**
     * Opens a new change bill in a main tab for the selected approved bill. It returns quietly
     * when there is no view or no record, and shows a tip instead of opening when a check fails.
     */
    public void openNewChange(Long pkId, IFormView formView, AbstractFormPlugin closeCallBackPlugin) {

        if (formView == null) {
            return;
        }
        // The entity id comes from the view, so this works from both a list view and a bill view;
        // see getEntity.
        final HRBaseServiceHelper helper = new HRBaseServiceHelper(getEntity(formView));
        final DynamicObject dynamicObject = helper.queryOne(pkId);

        if (dynamicObject == null) {
            return;
        }

        // Only bills still flagged isnewbill can be changed; otherwise the shared repeated-change
        // message for supplement bills is shown.
        boolean isNewBill = dynamicObject.getBoolean("isnewbill");
        if (!isNewBill) {
            formView.showTipNotification(BillUnifyKDStringHelper.changeRepeat(BillTypeEnum.SUPPLEMENTBILL.getBillName()));
            return;
        }
        // A change bill that is itself a full cancellation (ischange and iscancel both set) cannot
        // be changed again.
        if (dynamicObject.getBoolean("ischange")
                && dynamicObject.getBoolean("iscancel")) {
            formView.showTipNotification(ResManager.loadKDString("当前变更单不允许多次变更，请勿多次操作。", "SupSignChangeService_4", "wtc-wtpm-business", new Object[0]));
            return;
        }

        final String billStatus = dynamicObject.getString("billstatus");
        // Only status "C" opens the change form; any other status gets the approved-only tip in
        // the else branch.
        if ("C".equals(billStatus)) {
            final BillShowParameter showParameter = new BillShowParameter();

            String applytype = dynamicObject.getString("applytyperadio");
            long employeeBoId = WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "employee");
            // A bill with no attendance person has no valid change target, so this throws instead
            // of opening an empty form.
            if (employeeBoId == 0) {
                throw new KDBizException(ResManager.loadKDString("单据考勤人的标识为空。", "SupSignChangeService_5", "wtc-wtpm-business", new Object[0]));
            }
            Long currentEmployeeId = BillUnifyService.getEmployeeBoId();
            // A missing current employee becomes 0. Because the bill employee was just checked to
            // be non-zero, this case always falls through to the for-others form.
            long cEmployeeId = (currentEmployeeId == null) ? 0 : currentEmployeeId;

            // 为本人申请
            if (employeeBoId == cEmployeeId
                    && HRStringUtils.equals(applytype, BillApplyTypeEnum.SELF.getCode())) {
                showParameter.setFormId("wtpm_supsignselfchange");
            } else { // 为他人申请
                showParameter.setFormId("wtpm_supsignpcchange");
            }


            showParameter.setStatus(OperationStatus.ADDNEW);

            // Seed values for the new change form, passed under SUP_CHANGE_DATA. Base data goes by
            // id, with 0 when the reference is empty.
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(8);
            DynamicObject attFileBo = dynamicObject.getDynamicObject("attfile");
            DynamicObject attFilebase = dynamicObject.getDynamicObject("attfilebasef7");

            long attFileBoId = attFileBo != null ? (Long)attFileBo.getPkValue() : 0;
            long attFileId = attFilebase != null ? (Long)attFilebase.getPkValue() : 0;

            DynamicObject org = dynamicObject.getDynamicObject("org");
            long orgId = 0;
            if (org != null) {
                orgId = (Long)org.getPkValue();
            }

            // 补签单常用属性map
            map.put("employee", employeeBoId);
            map.put("attfile", attFileBoId);
            map.put("attfilebasef7", attFileId);
            map.put("org", orgId);
            map.put("iscancel", dynamicObject.getBoolean("iscancel"));
            map.put("parent", dynamicObject.getPkValue());
            map.put("applytyperadio",applytype);
            if (dynamicObject.getDataEntityType().getProperties().containsKey("billstyle")) {
                map.put("billstyle", dynamicObject.get("billstyle"));
            }
            map.put("parent", dynamicObject.getPkValue());

            // The entry collection is passed as the object itself, not as ids, so the opening form
            // receives the parent bill's entries directly.
            DynamicObjectCollection entryColl = dynamicObject.getDynamicObjectCollection("entryentity");
            map.put("entryentity", entryColl);

            showParameter.setCustomParam("SUP_CHANGE_DATA", map);

            OpenStyle openStyle = showParameter.getOpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);

            // With a callback plugin given, that plugin is called back under
            // "sup_change_close_callback" when the change tab closes; without one, no callback is
            // set.
            if (closeCallBackPlugin != null) {
                showParameter.setCloseCallBack(new CloseCallBack(closeCallBackPlugin, "sup_change_close_callback"));
            }
            // Forwards this view's billopenfrom parameter, so the change form sees the same origin
            // as the view that opened it.
            showParameter.setCustomParam("billopenfrom", formView.getFormShowParameter().getCustomParam("billopenfrom"));
            formView.showForm(showParameter);
        } else {
            formView.showTipNotification(ResManager.loadKDString("只允许变更审批通过的单据。", "SupSignChangeService_6", "wtc-wtpm-business", new Object[0]));
        }
    }

    /**
     * A ListView reports its bill entity through getEntityTypeId, which replaces the view's own
     * entity id; all other views keep getEntityId.
     */
    public String getEntity(IFormView formView) {
        String entityId = formView.getEntityId();

        if (formView instanceof ListView){
            entityId = ((ListView)formView).getEntityTypeId();
        }
        return entityId;
    }

    public String billName() {
        return ResManager.loadKDString("原单信息", "SupSignChangeService_7", "wtc-wtpm-business", new Object[0]);
    }

    /**
     * The index fills the {0} placeholder, so 2 yields the localized label for the second change.
     */
    public String billName(int index) {
        return ResManager.loadKDString("第{0}次变更", "SupSignChangeService_8", "wtc-wtpm-business", new Object[] {index});
    }


    /**
     * Shows a modal list of the selected bill together with every bill in its parent chain. The
     * view is cast to IListView, so this must be called from a list view.
     */
    public void launchList(IFormView formView) {
        if (formView == null) {
            return;
        }
        IListView listView = (IListView) formView;
        final ListSelectedRow currentSelectedRowInfo = listView.getCurrentSelectedRowInfo();
        if (currentSelectedRowInfo == null) {
            return;
        }

        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(SupSignChangeService.getInstance().getEntity(formView));
        final DynamicObject dynamicObject = serviceHelper.queryOne(primaryKeyValue);
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("数据已不存在，请刷新页面。", "SupSignChangeService_24", "wtc-wtpm-business", new Object[0]));
        }
        // The parent id is passed on whatever it holds; getIdList adds nothing when no bill with
        // that id is found.
        final Long parentId = dynamicObject.getLong("parent");
        List<Long> list = new ArrayList<>();
        list.add((Long) dynamicObject.getPkValue());
        // Example: the selected bill 30 has parent 20; bill 20 is a change with parent 10; bill 10
        // is not a change. The list becomes [30, 20, 10].
        getIdList(list, parentId, formView);

        ListShowParameter lsp = new ListShowParameter();

        ListFilterParameter fParameter = new ListFilterParameter();
        QFilter filter = new QFilter("id", "in", list);
        fParameter.setFilter(filter);
        lsp.setListFilterParameter(fParameter);

        lsp.getOpenStyle().setShowType(ShowType.Modal);
        String formId;
        // Apply type "0" opens the history rows in the self change form; every other value uses
        // the for-others change form.
        if (BillApplyTypeEnum.SELF.getCode().equals(dynamicObject.getString("applytyperadio"))) {
            formId = "wtpm_supsignselfchange";

        } else {
            formId = "wtpm_supsignpcchange";
            // 补签单 要加 显示详情页，不能修改 参数
            if (HRStringUtils.equals("wtpm_supsignself", listView.getBillFormId())) {
                lsp.setCustomParam("wtcbill_hasright", "1");
            }
        }

        lsp.setBillFormId(formId);
        OpenStyle openStyle = lsp.getOpenStyle();
        StyleCss styleCss = new StyleCss();
        // Fixed modal size for the history list; the list itself is limited to the collected ids
        // by the filter above.
        styleCss.setWidth("1050px");
        styleCss.setHeight("400px");
        openStyle.setInlineStyleCss(styleCss);

        // 可以查看单据详情
        lsp.setHasRight(true);

        lsp.setCaption(ResManager.loadKDString("补签变更历史", "SupSignChangeService_23", "wtc-wtpm-business", new Object[0]));
        formView.showForm(lsp);
    }

    /**
     * 递归获取父单据id，加入list
     * @param list
     * @param parentId
     */
    private void getIdList(List<Long> list, Long parentId, IFormView formView) {
        // Adds parentId only when a bill with that id exists. Recursion continues only while the
        // fetched bill is itself a change, so the first non-change bill found is the last id
        // added.
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(SupSignChangeService.getInstance().getEntity(formView));
        final DynamicObject parentDynamicObject = serviceHelper.loadDynamicObject(new QFilter("id", "=", parentId));
        if (parentDynamicObject == null) {
            return;
        }
        boolean isChange = parentDynamicObject.getBoolean("ischange");

        list.add(parentId);
        if (isChange) {
            Long id = parentDynamicObject.getLong("parent");
            getIdList(list, id, formView);
        }
    }

    /**
     * 根据补签变更生效事件处理补签卡和补签额度
     * @param dataEntities
     */
    public void changeEffectEvent(DynamicObject[] dataEntities) {
        // Null or empty input does nothing, so no quota or matching work is dispatched.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 选出可能有变更的数据
        final List<DynamicObject> hasChangeDyList = Lists.newArrayListWithExpectedSize(dataEntities.length);
        final Set<Long> fullCancelBillIds = new HashSet<>();
        for (DynamicObject dataEntity : dataEntities) {
            if (dataEntity.getBoolean("iscancel")) {
                hasChangeDyList.add(dataEntity);
                fullCancelBillIds.add(dataEntity.getLong("id"));
            } else {
                DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entryentity");
                if (entryColl != null && !entryColl.isEmpty()) {
                    hasChangeDyList.add(dataEntity);
                }
            }
        }
        DynamicObject[] afterFilter = hasChangeDyList.toArray(new DynamicObject[0]);
        // The map comes back empty when no original bills or sign cards are found. Both lists are
        // then null, and the isNotEmpty guards below skip all work.
        final Map<String, List<DynamicObject>> result = handleSignCardByChangeData(afterFilter, fullCancelBillIds);
        final List<DynamicObject> invalidateList = result.get(INVALIDATE);
        final List<DynamicObject> reactivateList = result.get(REACTIVATE);

        // isCalcCountBySignCard为true时，只更新补签额度
        if (SignCardBatchService.isCalcCountBySignCard()) {
            LOG.info("changeEffectEvent isCalcCountBySignCard is true");
            if (WTCCollections.isNotEmpty(invalidateList)) {
                SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(invalidateList.toArray(new DynamicObject[0]),
                    "out_effective", SignCardBillTypeEnum.OTHER_BILL, true, false);
            }
            if (WTCCollections.isNotEmpty(reactivateList)) {
                SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(reactivateList.toArray(new DynamicObject[0]),
                    "in_effective", SignCardBillTypeEnum.OTHER_BILL, true, false);
            }
        } else { // isCalcCountBySignCard为false时，按明细作废状态过滤后更新额度，并重新触发匹配
            LOG.info("changeEffectEvent isCalcCountBySignCard is false");


            if (WTCCollections.isNotEmpty(invalidateList)) {
                // Invalidate copies go out of the pool only if they hold a cancelled entry, and
                // reactivate copies go back in only if they hold an uncancelled one.
                SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(filterByCancelStatus(invalidateList, true).toArray(new DynamicObject[0]),
                    "out_effective", SignCardBillTypeEnum.OTHER_BILL, true, false);
            }
            if (WTCCollections.isNotEmpty(reactivateList)) {
                SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(filterByCancelStatus(reactivateList, false).toArray(new DynamicObject[0]),
                    "in_effective", SignCardBillTypeEnum.OTHER_BILL, true, false);
            }

            // Matching runs after the quota updates, for the employees and dates of both changed
            // sets.
            if (WTCCollections.isNotEmpty(invalidateList)) {
                triggerCardMatchForEntries(invalidateList);
            }
            if (WTCCollections.isNotEmpty(reactivateList)) {
                triggerCardMatchForEntries(reactivateList);
            }
        }
    }

    /**
     * 根据cancelStatus对单据进行过滤
     * @param billList
     * @return
     */
    private List<DynamicObject> filterByCancelStatus(List<DynamicObject> billList, boolean cancelStatus) {
        // Keeps a bill when any entry's cancelstatus equals the requested value. Example: entries
        // with flags [false, true] pass for both true and false, while a bill with no entries
        // never passes.
        return billList.stream()
            .filter(bill -> {
                DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("entryentity");
                return entryColl.stream()
                    .anyMatch(entry -> entry.getBoolean("cancelstatus") == cancelStatus);
            })
            .collect(Collectors.toList());
    }

    private void triggerCardMatchForEntries(List<DynamicObject> billList) {
        // Builds check objects from the bills, asks the quota pool service for the adjoining date
        // ranges, and starts one match per range with its employees and attendance files. The last
        // argument is always 2.
        List<AdCheckVo> adCheckVoList = AdCheckService.genAdCheckVoListForSingleBill(billList);
        if (adCheckVoList.isEmpty()) {
            LOG.info("triggerCardMatchAfterInvalidate_skip: no valid adCheckVo data");
            return;
        }
        List<AdTriggerMatch> adTriggerMatches = SupQuotaPoolTaskService.getSupInfoByAdjoinDate(adCheckVoList);
        SignCardService signCardService = new SignCardService();
        for (AdTriggerMatch adTriggerMatch : adTriggerMatches) {
            signCardService.startMatch(adTriggerMatch.getStartDate(), adTriggerMatch.getEndDate(), adTriggerMatch.getEmployeeIds(), adTriggerMatch.getAttFileIds(), 2);
        }
    }

    /**
     * 根据变更单数据处理补签卡数据，并返回生效变更和失效变更单据
     * @param dataEntities
     * @return Map<String, List<DynamicObject>> key invalidate or reactivate
     */
    private Map<String, List<DynamicObject>> handleSignCardByChangeData(DynamicObject[] dataEntities, Set<Long> fullCancelBillIds) {
        // Change bills are keyed by originalid, so each one maps to the bill whose entries own the
        // sign cards. When two change bills share an originalid, only the first is kept and
        // processed.
        Map<Long, DynamicObject> billDyMap = Arrays.stream(dataEntities)
            .collect(Collectors.toMap(
                    item -> item.getLong("originalid"),
                    item -> item,
                    (o1, o2) -> o1
            ));
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtpm_supsignpc");
        // Original bills are read through wtpm_supsignpc. Each result's id is an originalid key,
        // so the billDyMap lookup below finds its change bill.
        final DynamicObject[] original = serviceHelper
            .loadDynamicObjectArray(new QFilter[] {
                new QFilter("id", "in", billDyMap.keySet())
            });

        // 保存处理变更结果
        Map<String, List<DynamicObject>> result = new HashMap<>();
        // 若未查询到原始数据，直接返回空变更列表
        if (original == null || original.length == 0) {
            LOG.info("handleSignCardByChangeData_change empty original");
            return result;
        }

        // Sign cards are loaded by the ids of the original bills' entries, and later looked up by
        // entry id, so a card and its entry share an id.
        Set<Long> signCardIds = Arrays.stream(original)
            .map(obj -> obj.getDynamicObjectCollection("entryentity"))
            .filter(coll -> !WTCCollections.isEmpty(coll))
            .flatMap(DynamicObjectCollection::stream)
            .map(entry -> entry.getLong("id"))
            .collect(Collectors.toSet());
        final HRBaseServiceHelper signCardHelper = new HRBaseServiceHelper("wtpm_signcard");
        final DynamicObject[] signCardDyArr = signCardHelper
            .loadDynamicObjectArray(new QFilter[] {
                new QFilter("id", "in", signCardIds)
            });

        if (signCardDyArr == null || signCardDyArr.length == 0) {
            LOG.info("handleSignCardByChangeData_change empty");
            return result;
        }

        final Map<Long, DynamicObject> signCardMap = Arrays.stream(signCardDyArr)
            .collect(Collectors.toMap(
                card -> card.getLong("id"),
                card -> card,
                (o1, o2) -> o1
            ));

        // Parent id 0 is skipped. The parent of each change bill is the previous version, whose
        // entry cancel flags act as the baseline for detecting a change.
        Set<Long> parentIdSet = Arrays.stream(dataEntities)
            .map(item -> item.getLong("parent"))
            .filter(parentId -> parentId != 0)
            .collect(Collectors.toSet());
        Map<Long, DynamicObject> parentBillMap = Collections.emptyMap();
        if (!parentIdSet.isEmpty()) {
            DynamicObject[] parentBills = serviceHelper
                .loadDynamicObjectArray(new QFilter[] {
                    new QFilter("id", "in", parentIdSet)
                });
            parentBillMap = Arrays.stream(parentBills)
                .collect(Collectors.toMap(
                        e -> e.getLong("id"),
                        e -> e,
                        (o1, o2) -> o1
                ));
        }


        // 生效和失效的补签卡明细列表
        final List<DynamicObject> invalidateBillList = Lists.newArrayList();
        final List<DynamicObject> reactivateBillList = Lists.newArrayList();

        // 处理补签卡中所有明细项
        for (DynamicObject dataEntity : original) {
            long billId = dataEntity.getLong("id");
            DynamicObject changeBillDy = billDyMap.get(billId);

            // Full cancellation is looked up by the change bill's own id, the same id
            // changeEffectEvent collected.
            boolean isFullCancel = fullCancelBillIds.contains(changeBillDy.getLong("id"));
            // 当前变更单中失效的变更 明细列表
            List<DynamicObject> invalidateEntries = Lists.newArrayList();
            // 当前变更单中生效的变更 明细列表
            List<DynamicObject> reactivateEntries = Lists.newArrayList();

            DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection changeEntryColl = changeBillDy.getDynamicObjectCollection("entryentity");
            DynamicObject parentBill = parentBillMap.get(changeBillDy.getLong("parent"));
            // Parent entries are keyed by seq, so each change entry is compared with the parent
            // entry of the same sequence rather than the same position.
            Map<Integer, DynamicObject> parentEntryMap = Collections.emptyMap();
            if (parentBill != null) {
                DynamicObjectCollection parentEntryColl = parentBill.getDynamicObjectCollection("entryentity");
                parentEntryMap = new HashMap<>(parentEntryColl.size());
                for (DynamicObject parentEntry : parentEntryColl) {
                    parentEntryMap.put(parentEntry.getInt("seq"), parentEntry);
                }
            }

            // Original and change entries are paired by position, and entries beyond the shorter
            // collection are ignored. Example: 3 original entries and 2 change entries means only
            // the first two cards are considered.
            for (int index = 0; index < entryColl.size() && index < changeEntryColl.size(); index++) {
                DynamicObject entry = entryColl.get(index);
                DynamicObject changeEntry = changeEntryColl.get(index);
                long entryId = entry.getLong("id");
                DynamicObject signCard = signCardMap.get(entryId);
                if (signCard == null) {
                    continue;
                }

                String currentStatus = signCard.getString("status");
                boolean cancelStatus = changeEntry.getBoolean("cancelstatus");
                DynamicObject parentEntry = parentEntryMap.get(changeEntry.getInt("seq"));
                // With no parent entry for that seq, the baseline is "not cancelled", so a
                // cancelled change entry counts as a change.
                boolean parentCancelStatus = parentEntry != null ? parentEntry.getBoolean("cancelstatus") : false;
                // 全部作废表示该条明细全作废，无需判断父单据
                // cancelStatus有变化时进行处理，若没变化，无需处理
                if(isFullCancel || (cancelStatus != parentCancelStatus)) {
                    if (isFullCancel || cancelStatus) {
                        // 只有补签卡为生效状态时，需要置为失效
                        if ("1".equals(currentStatus)) {
                            signCard.set("status", "0");
                            invalidateEntries.add(changeEntry);
                        } else if (!isFullCancel && !cancelStatus && "0".equals(currentStatus)) {
                            // 明细未作废且补签卡为失效状态时，置为生效
                            signCard.set("status", "1");
                            reactivateEntries.add(changeEntry);
                        }
                    } else {
                        // 只有补签卡为失效状态，需要置为生效
                        if ("0".equals(currentStatus)) {
                            signCard.set("status", "1");
                            reactivateEntries.add(changeEntry);
                        }
                    }
                }
            }

            // At most one copy per direction per bill, each holding only the entries whose card
            // status actually changed.
            if(!invalidateEntries.isEmpty()){
                invalidateBillList.add(createBillCopy(changeBillDy, invalidateEntries));
            }
            if(!reactivateEntries.isEmpty()){
                reactivateBillList.add(createBillCopy(changeBillDy, reactivateEntries));
            }
        }
        // Both keys are always present once this point is reached, even when their lists are
        // empty.
        result.put(INVALIDATE, invalidateBillList);
        result.put(REACTIVATE, reactivateBillList);
        LOG.info("handleSignCardByChangeData invalidate.size={}, reactivate.size={}",
                invalidateBillList.size(), reactivateBillList.size());
        // All status changes are saved in one update after the loop, before the caller dispatches
        // quota updates from the returned copies.
        signCardHelper.update(signCardDyArr);
        return result;
    }


    /**
     * 根据源单据对象及变更单明细列表，创建一份新单据用于后续处理
     * @param sourceBill    现有单据
     * @param entries   变更单明细列表
     * @return          新单据对象
     */
    private DynamicObject createBillCopy(DynamicObject sourceBill, List<DynamicObject> entries) {
        // Creates a fresh instance of the same type, copies every field and keeps the id. It then
        // clears the entries and adds only the given ones, each copied with its id, so downstream
        // code sees a bill limited to those entries.
        DynamicObject copyBill = (DynamicObject) sourceBill.getDataEntityType().createInstance();
        HRDynamicObjectUtils.copy(sourceBill, copyBill);
        copyBill.set("id", sourceBill.getLong("id"));
        DynamicObjectCollection copyEntryColl = copyBill.getDynamicObjectCollection("entryentity");
        copyEntryColl.clear();
        for (DynamicObject entry : entries) {
            DynamicObject copyEntry = copyEntryColl.addNew();
            HRDynamicObjectUtils.copy(entry, copyEntry);
            copyEntry.set("id", entry.getLong("id"));
        }
        return copyBill;
    }

    /**
     * 前置校验
     *
     * @param args
     */
    public void beforeDoOperationOfChange(final BeforeDoOperationEventArgs args, IFormView formView) {
        // Selected rows are collected by primary key into a set, so several rows with the same key
        // count as one bill; exactly one distinct bill is required.
        HashSet<ListSelectedRow> selectedRows = new HashSet<>();
        HashSet<Long> selectedIds = new HashSet<>();
        ListSelectedRowCollection listSelectedDatas = args.getListSelectedData();
        listSelectedDatas.forEach(row -> {
            long id = (Long) row.getPrimaryKeyValue();
            selectedIds.add(id);
            selectedRows.add(row);
        });

        if (selectedIds.size() != 1) {
            formView.showTipNotification(ResManager.loadKDString("请选择一条单据变更。", "SupSignChangeService_10", "wtc-wtpm-business", new Object[0]));
            args.setCancel(true);
            return;
        }

        // Any row from the set serves, since all selected rows share the single key checked above.
        final ListSelectedRow row = selectedRows.iterator().next();
        final long id = (Long) row.getPrimaryKeyValue();
        final HRBaseServiceHelper helper = new HRBaseServiceHelper(SupSignChangeService.getInstance().getEntity(formView));
        final DynamicObject dynamicObject = helper.queryOne(id);

        if (dynamicObject == null) {
            formView.showTipNotification(ResManager.loadKDString("数据发生变化，请刷新列表。", "SupSignChangeService_11", "wtc-wtpm-business", new Object[0]));
            args.setCancel(true);
            return;
        }

        // 1.判断状态 ---已审批通过的单据、
        String billStatus = dynamicObject.getString("billstatus");
        // Each failed check shows a tip, cancels the operation and returns, so at most one of
        // checks 1 and 2 is reported.
        if (!HRStringUtils.equals("C", billStatus)) {
            formView.showTipNotification(ResManager.loadKDString("只允许变更审批通过的单据。", "SupSignChangeService_12", "wtc-wtpm-business", new Object[0]));
            args.setCancel(true);
            return;
        }

        // 2.判断是否是多次变更(&&)
        if (dynamicObject.getBoolean("ischange")
                && dynamicObject.getBoolean("iscancel")) {
            formView.showTipNotification(ResManager.loadKDString("当前变更单不允许多次变更，请勿多次操作。", "SupSignChangeService_13", "wtc-wtpm-business", new Object[0]));
            args.setCancel(true);
            return;
        }

        // 如果开启单据权限
        boolean checkBillBusTypeOnOp = BillCommonService.getInstance().isCheckBillBusTypeOnOp();
        if (checkBillBusTypeOnOp) {
            ListView listView = (ListView) formView;
            final long currUserId = RequestContext.get().getCurrUserId();
            // True when the bill's creator id equals the current user id; both checks below use
            // this to let creators change their own bills.
            final boolean isCreateByMe = currUserId == WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "creator");

            // 3.为他人申请时。我作为他人不能变更
            if (HRStringUtils.equals("wtpm_supsignpc", getEntity(listView))
                    && BillUnifyService.verifyAttFileContainsCurrentUser(new DynamicObject[]{dynamicObject})
                    && !isCreateByMe) {
                // 说明是 当前用户是被取代的人
                formView.showTipNotification(ResManager.loadKDString("此单由他人代您发起，无法变更。", "SupSignChangeService_14", "wtc-wtpm-business", new Object[0]));
                args.setCancel(true);
            }

            // 4.在申请自身页面不能变更为申请他人的单据
            if (HRStringUtils.equals("wtpm_supsignself", getEntity(listView))
                    && HRStringUtils.equals(BillApplyTypeEnum.OTHER.getCode(), dynamicObject.getString("applytyperadio"))
                    && !isCreateByMe) {
                formView.showTipNotification(ResManager.loadKDString("不可在本人申请页面变更他人为我申请的单据。", "SupSignChangeService_15", "wtc-wtpm-business", new Object[0]));
                args.setCancel(true);
            }
        }
    }




    /**
     * 变更移动端页面
     *
     * @param view
     * @param self true 申请自身
     */
    public void openMobileChangeView(IFormView view, boolean self) {
        // Loads the bill being viewed by id through wtpm_supsignpc. It shows an error for a
        // missing record, for one that fails the repeat-change checks, or for status "F".
        long id = view.getModel().getDataEntity().getLong("id");
        HRBaseServiceHelper supSignBillHelper = new HRBaseServiceHelper("wtpm_supsignpc");

        QFilter idFilter = new QFilter("id", "=", id);
        DynamicObject supSignBill = supSignBillHelper.loadDynamicObject(idFilter);

        if (supSignBill == null) {
            view.showErrorNotification(ResManager.loadKDString("您要读取的补签申请单数据在系统中不存在，可能已经被删除。", "SupSignChangeService_16", "wtc-wtpm-business", new Object[0]));
            return;
        }

        boolean isNewBill = supSignBill.getBoolean("isnewbill");
        if (!isNewBill) {
            view.showErrorNotification(BillUnifyKDStringHelper.changeRepeat(BillTypeEnum.SUPPLEMENTBILL.getBillName()));
            return;
        }
        if (supSignBill.getBoolean("ischange")
                && supSignBill.getBoolean("iscancel")) {
            view.showErrorNotification(ResManager.loadKDString("当前变更单不允许多次变更，请勿多次操作。", "SupSignChangeService_4", "wtc-wtpm-business", new Object[0]));
            return;
        }
        // Status "F" shows an error and only status "C" opens the mobile change page; any other
        // status returns without a message.
        if ("F".equals(supSignBill.getString("billstatus"))) {
            view.showErrorNotification(ResManager.loadKDString("您要读取的补签申请单数据在系统中已被废弃。", "SupSignChangeService_17", "wtc-wtpm-business", new Object[0]));
            return;
        } else if ("C".equals(supSignBill.getString("billstatus"))) {
            Map<String, Object> param = new HashMap<>(16);
            // The id is passed as a string in the page parameters, and self selects the
            // self-application mobile change form.
            param.put("id", String.valueOf(id));
            String openFormId = "wtpm_supsignpcchan_m";
            if (self) {
                openFormId = "wtpm_supsignselfch_m";
            }
            BillContainerService.getInstance().openChangePage(view, openFormId, param);
        }
    }


    /**
     * 释放当前用户主动结束的锁
     *
     * @param objectId
     * @param entityType
     */
    public void releaseMutexIfIsCurrentUser(Long objectId, String entityType) {
        // Mobile and temporary mobile form ids are mapped to their PC change entity, so the lock
        // lookup and release use the same entity key; other entity ids pass through unchanged.
        if (HRStringUtils.equals("wtpm_supsignpcchan_tempm", entityType)
                || HRStringUtils.equals("wtpm_supsignpcchan_m", entityType)) {
            entityType = "wtpm_supsignpcchange";
        } else if (HRStringUtils.equals("wtpm_supsignselfch_tempm", entityType)
                || HRStringUtils.equals("wtpm_supsignselfch_m", entityType)) {
            entityType = "wtpm_supsignselfchange";
        }

        // The lock is released only when a lock row for this object, entity and operation belongs
        // to the current user, so another user's lock is never touched.
        if (currentUserHasMutex(objectId, entityType)) {
            WTCMutexHelper.release(entityType, OPERATE_KEY, String.valueOf(objectId));
        }
    }

    private boolean currentUserHasMutex(Long objectId, String EntityType) {
        // A null object id never matches a lock row, so nothing is released.
        if (objectId == null) {
            return false;
        }

        QFilter operateKeyFilter = new QFilter(MUTEX_OPERATE_KEY, "=", OPERATE_KEY);
        QFilter entityKeyFilter = new QFilter(MUTEX_ENTITY_ID, "=", EntityType);
        QFilter objectIdFilter = new QFilter(MUTEX_PK_ID, "=", String.valueOf(objectId));
        QFilter userFilter = new QFilter(MUTEX_DATA_LOCK_USER, "=", RequestContext.get().getCurrUserId());

        final HRBaseServiceHelper dataLockHelper = new HRBaseServiceHelper("bos_datalock");
        // Any matching row counts as holding the lock; a null or empty result means it is not
        // held.
        DynamicObject[] dynamicObjects = dataLockHelper.query("id", new QFilter[]{objectIdFilter, operateKeyFilter, entityKeyFilter, userFilter});
        return dynamicObjects != null && dynamicObjects.length > 0;
    }



    /**
     * Each label is filled only if the form has that control. The title text puts the attendance
     * file's text name into the localized pattern.
     */
    public void setChangeTitleInfo(IFormView view) {

        Label billTitle = view.getControl("billtitle");
        if (billTitle != null){
            DynamicObject supSignBill = view.getModel().getDataEntity();
            String text = ResManager.loadKDString("%s的补签变更单","SupSignChangeService_19","wtc-wtpm-business",
                new Object[]{ supSignBill.getString("attfile.textname") });
            billTitle.setText(text);
        }

        Label opTypeChangeTips = view.getControl("optypechangetips");
        if (opTypeChangeTips != null) {
            final String text = ResManager.loadKDString("实际没有补签，无需维护补签信息，原补签单做失效处理",
                "SupSignChangeService_21", "wtc-wtpm-business", new Object[0]);
            opTypeChangeTips.setText(text);
        }
    }

    /**
     * 获取本地化名称字符串
     * @param name 员工名
     * @param applyTypeName 申请类型名称
     * @param applyOrChangeName 申请/变更名称
     * @return
     */
    public String supName(String name,String applyTypeName,String applyOrChangeName){
        // The placeholders are positional: the employee name, then the apply type name, then the
        // apply or change label.
        return ResManager.loadKDString("%1$s的%2$s补签%3$s单","SupSignChangeService_22",
                "wtc-wtpm-business",new Object[]{ name,applyTypeName,applyOrChangeName });
    }

    /**
     * Switches from a mobile change form to its temporary detail form; any form other than the
     * for-others change form maps to the self detail form.
     */
    public String changeToDetail(IFormView view){
        String curFormId = view.getFormShowParameter().getFormId();
        if(HRStringUtils.equals("wtpm_supsignpcchan_m",curFormId)){
            return "wtpm_supsignpcchan_tempm";
        }
        return "wtpm_supsignselfch_tempm";
    }

    /**
     * The inverse of changeToDetail: any form other than the for-others temporary detail form maps
     * to the self mobile change form.
     */
    public String detailToChange(IFormView view){
        String curFormId = view.getFormShowParameter().getFormId();
        if(HRStringUtils.equals("wtpm_supsignpcchan_tempm",curFormId)){
            return "wtpm_supsignpcchan_m";
        }
        return "wtpm_supsignselfch_m";
    }

    public void setChangeDetailTitleInfo(IFormView view) {

        // Same title text as setChangeTitleInfo but on the billheader control, using its own
        // resource key.
        Label billHeader = view.getControl("billheader");
        if (billHeader != null){
            DynamicObject supSignBill = view.getModel().getDataEntity();
            String text = ResManager.loadKDString("%s的补签变更单","SupSignChangeService_20","wtc-wtpm-business",
                new Object[]{ supSignBill.getString("attfile.textname") });
            billHeader.setText(text);
        }
    }

    /**
     * 生成变更单数据
     * @param parentId
     * @param model
     * @return
     */
    public DynamicObject copyFieldByParent(long parentId, IDataModel model, String openChangeEntity) {
        // Loads the bill being changed and copies its fields into the model's data entity.
        // Identity, audit, workflow and chain fields are left out, so the new bill gets its own
        // number, status and history.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(openChangeEntity);
        final DynamicObject oldDy = helper.loadSingle(parentId);

        if (oldDy == null) {
            throw new KDBizException(ResManager.loadKDString("原单数据不存在，请重新刷新页面。", "SupSignChangeService_25", "wtc-wtpm-business", new Object[0]));
        }
        // getDataEntity(true) is passed so the copy lands in the model's current data entity
        // before the chain flags are set.
        final DynamicObject dataEntity = model.getDataEntity(true);
        HRDynamicObjectUtils.copy(oldDy,dataEntity,
            Sets.newHashSet("id", "billno", "billstatus",
                "creator", "creator_id", "modifier", "modifier_id",
                "auditor",  "auditor_id", "auditdate",
                "createtime", "modifytime", "isexistsworkflow",
                "submitter", "submitdate", "applytyperadio",
                "iscancel", "parent", "isnewbill",
                "ischange", "originalid"
            ));
        dataEntity.set("ischange", true);
        dataEntity.set("isnewbill", true);
        // The originalid is taken from the parent rather than from the parent's id, so every bill
        // in a chain shares one originalid. handleSignCardByChangeData relies on this to find the
        // sign-card owner.
        dataEntity.set("originalid", oldDy.getLong("originalid"));
        // Parent and apply type are set through the model after the field copy, which left both
        // fields out.
        model.setValue("parent", parentId);
        final BillApplyTypeEnum billApplyTypeEnum;
        // The apply type follows the change entity: for-others for wtpm_supsignpcchange and self
        // for wtpm_supsignselfchange. Any other entity throws before the model is touched further.
        if ("wtpm_supsignpcchange".equals(openChangeEntity)) {
            billApplyTypeEnum = BillApplyTypeEnum.OTHER;
        } else if ("wtpm_supsignselfchange".equals(openChangeEntity)) {
            billApplyTypeEnum = BillApplyTypeEnum.SELF;
        } else {
            throw new KDBizException(ResManager.loadKDString("不支持的申请类型。", "SupSignChangeService_26", "wtc-wtpm-business", new Object[0]));
        }
        model.setValue("applytyperadio", billApplyTypeEnum.getCode());
        // Returns the model's data entity again so the caller sees the values set through
        // setValue.
        return model.getDataEntity(true);
    }
}
