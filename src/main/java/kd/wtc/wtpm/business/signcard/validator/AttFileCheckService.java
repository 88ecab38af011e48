/*
 * Checks each pending sign-card record against its attendance file before the record may proceed.
 * init loads the file versions of the inherited attFileBoIdList once and groups them by boid, also
 * loading a permission-filtered set when strict bill checking is on, plus job details per file.
 * check then runs three passes over the records that still pass: version and job-detail
 * validation, which also stores the chosen version id on the record; a permission pass that
 * compares that stored id with the permitted versions; and a usable-status pass for bill types
 * other than OTHER_BILL and SELF_BILL. Any failure clears checkResult, which check returns.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.web.billservice.attfile.BillAttFileService;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.IAttFileQueryService;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.billservice.BillAttFileAndJobDetail;
import kd.wtc.wtbs.common.util.Tuples;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.enums.SupSignCheckErrorMsgEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * @Description 补登卡考勤档案校验
 */
public class AttFileCheckService extends AbstractSupSignCheckService {

    public AttFileCheckService(AdCheckContext ctx) {
        super(ctx);
    }

    /**
     * Field initializers run before this body, so checkPerm starts as true and is then replaced by
     * the argument.
     */
    public AttFileCheckService(AdCheckContext ctx, boolean checkPerm) {
        super(ctx);
        this.checkPerm = checkPerm;
    }

    /**
     * When false, check skips checkPermission even if the bill type asks for a permission check.
     */
    private boolean checkPerm = true;

    protected static final Log LOG = LogFactory.getLog(AttFileCheckService.class);
    /**
     * 档案版本
     */
    private Map<Long, List<DynamicObject>> attFileVListMap = new NullableConcurrentHashMap<>(0);

    /**
     * Job details keyed by file boid. It stays an empty map unless init gets a non-empty result,
     * so lookups on it return null and never fail on the map itself.
     */
    private Map<Long, List<BillAttFileAndJobDetail>> attFileJobDetailMap = new NullableConcurrentHashMap<>(0);
    /**
     * 档案版本
     */
    private Map<Long, List<DynamicObject>> attFileVAuthListMap = new NullableConcurrentHashMap<>(0);

    /**
     * Starts true and is only ever set to false, so one failing record makes the whole check fail.
     */
    private boolean checkResult = true;
    /**
     * Both "0" and "-1" are passed to the query, so files with usable status "-1" are loaded too
     * and checkAttFileUsableStatus can reject them with its own message.
     */
    private static final Set<String> USABLESTATUS = ImmutableSetUtil.of("0", "-1");

    /**
     * 构造校验需要的信息
     */
    @Override
    public void init() {
        // A non-null list means init already ran, so repeated calls do not query again.
        if (remainAdCheckVoList != null) {
            return;
        }
        // Fills the inherited remainAdCheckVoList and attFileBoIdList that every later step reads.
        getRemainAdCheckVoList();
        if (CollectionUtils.isEmpty(remainAdCheckVoList)) {
            return;
        }
        List<DynamicObject> attFileList = queryAttFiles(false, null);
        attFileVListMap = attFileList.stream().collect(Collectors.groupingBy(item -> item.getLong("boid")));
        //计算权限档案
        boolean billCheckIsStrict = BillCommonService.billAuthCheckIsStrict();
        // With non-strict checking the permission map is the same object as the version map, so
        // every loaded version counts as permitted.
        if (billCheckIsStrict) {
            List<DynamicObject> attFileAuthList = queryAttFiles(true, "id,boid");
            attFileVAuthListMap = attFileAuthList.stream().collect(Collectors.groupingBy(item -> item.getLong("boid")));
        } else {
            attFileVAuthListMap = attFileVListMap;
        }

        if (WTCCollections.isNotEmpty(attFileList)) {
            Map<Long, List<BillAttFileAndJobDetail>> jobDetailMap = BillAttFileService.getInstance().getJobDetailByAttFile(attFileList);
            if (WTCCollections.isNotEmpty(jobDetailMap)) {
                attFileJobDetailMap = jobDetailMap;
            }
        }
    }

    /**
     * True only for OTHER_BILL when the current operation key is one of the work-experience
     * operation keys.
     */
    private boolean checkWorkExp() {
        String formOpKey = ctx.getFormOpKey();
        SignCardBillTypeEnum billType = ctx.getBillType();
        return billType == SignCardBillTypeEnum.OTHER_BILL && BillCommonService.getInstance().getWorkExpOpKey().contains(formOpKey);
    }


    /**
     * 校验
     */
    @Override
    public boolean check() {
        // With no pending records there is nothing to reject, so the check passes.
        if (CollectionUtils.isEmpty(remainAdCheckVoList)) {
            return Boolean.TRUE;
        }
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            if (adCheckVo.isCheckPass()) {
                checkAttFile(adCheckVo);
            }
        }
        // This must run after the checkAttFile loop, because checkAttFile sets the attFileVid that
        // is compared here.
        if (ctx.getBillType().isCheckPerm() && checkPerm) {
            checkPermission();
        }
        if (ctx.getBillType() != SignCardBillTypeEnum.OTHER_BILL && ctx.getBillType() != SignCardBillTypeEnum.SELF_BILL) {
            checkAttFileUsableStatus();
        }
        return checkResult;
    }

    private void checkPermission() {
        if (CollectionUtils.isEmpty(attFileBoIdList)) {
            return;
        }
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            if (!adCheckVo.isCheckPass()) {
                continue;
            }
            Long attFileId = adCheckVo.getAttFileId();
            // If no permitted versions exist for the file, the empty set below makes every passing
            // record of that file fail.
            List<DynamicObject> attFileVList = attFileVAuthListMap.get(attFileId);
            if (attFileVList == null) {
                attFileVList = new ArrayList<>(0);
            }
            Set<Long> hasAuthIdSet = attFileVList.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
            if (!hasAuthIdSet.contains(adCheckVo.getAttFileVid())) {
                if (ctx.getBillType() == SignCardBillTypeEnum.OTHER_BILL) {
                    setErrorMsg(adCheckVo, SupSignKDString.outPerm(), adCheckVo.getEmployeeName(), date2Str(adCheckVo.getSignDate()));
                } else if (ctx.getBillType() == SignCardBillTypeEnum.SELF_BILL) {
                    setErrorMsg(adCheckVo, SupSignKDString.outPermSelf(), date2Str(adCheckVo.getSignDate()));
                } else {
                    // Bill types other than OTHER_BILL get the same self-service message as
                    // SELF_BILL. Only OTHER_BILL names the employee.
                    setErrorMsg(adCheckVo, SupSignKDString.outPermSelf(), date2Str(adCheckVo.getSignDate()));
                }
                adCheckVo.setNotRunType(1);
                checkResult = Boolean.FALSE;
            }
        }
    }

    private void checkAttFile(AdCheckVo adCheckVo) {
        // With no file boids the record is neither checked nor rejected here.
        if (!CollectionUtils.isEmpty(attFileBoIdList)) {
            List<DynamicObject> attFileVList = attFileVListMap.get(adCheckVo.getAttFileId());
            List<BillAttFileAndJobDetail> jobDetails = attFileJobDetailMap.get(adCheckVo.getAttFileId());
            // No version exists for the file at all. The error is set and checkResult is cleared,
            // but notRunType is left unchanged.
            if (CollectionUtils.isEmpty(attFileVList)) {
                LOG.info("AttFileCheckService.checkAttFile shiftBelongDate is not in attFile effDate.");
                setAttFileCheckErrorMsg(adCheckVo);
                checkResult = Boolean.FALSE;
                return;
            }
            // Passing shiftBelongDate as both start and end keeps only the versions whose range
            // covers that one day. The first such version is the one used.
            List<DynamicObject> filterAttFileList = SignCardCommonService.filterAttFileByDateRange(attFileVList, adCheckVo.getShiftBelongDate(), adCheckVo.getShiftBelongDate());
            if (!CollectionUtils.isEmpty(filterAttFileList)) {
                DynamicObject attFileVDy = filterAttFileList.get(0);
                checkAttFileStatus(attFileVDy, adCheckVo);
                // A stopped attendance status ends the checks for this record before its version
                // id is recorded.
                if (!adCheckVo.isCheckPass()) {
                    return;
                }
                adCheckVo.setAttFileVid(attFileVDy.getLong("id"));
                adCheckVo.setAttFileVersion(attFileVDy);
                // 校验归属日期是否缺少任职明细
                Date shiftBelongDate = adCheckVo.getShiftBelongDate();
                LocalDate localDate = WTCDateUtils.toLocalDate(shiftBelongDate);
                List<Tuples.Tuple2<LocalDate, LocalDate>> missingJobRanges = BillAttFileService.getInstance().missJobDetail(localDate, localDate, Lists.newArrayList(attFileVDy), jobDetails);
                // A non-empty result lists the date ranges that lack job details. For OTHER_BILL
                // and SELF_BILL this rejects the record. Other bill types only get a message and
                // keep their pass flag.
                if (WTCCollections.isNotEmpty(missingJobRanges)) {
                    if(ctx.getBillType() == SignCardBillTypeEnum.OTHER_BILL || ctx.getBillType() == SignCardBillTypeEnum.SELF_BILL) {
                        adCheckVo.setErrorMsg(SupSignKDString.workExpChangeSingle(BillCommonService.getInstance().handleTimePariInfo(missingJobRanges)));
                        adCheckVo.setCheckPass(Boolean.FALSE);
                        checkResult = Boolean.FALSE;
                    }else {
                        adCheckVo.setErrorMsg(SupSignKDString.workExpChange());
                    }

                }
                //开启了任职经历校验且归属日期不在任职经历内时，添加提示信息
                if (checkWorkExp() && ctx.getBillType() == SignCardBillTypeEnum.OTHER_BILL && shiftBelongDate != null && !WTCCollections.isEmpty(jobDetails)) {
                    List<Tuples.Tuple2<LocalDate, LocalDate>> jobDetailToTimeLine = BillAttFileService.getInstance().convertJobDetailToTimeLine(jobDetails);
                    if (!BillAttFileService.getInstance().inJobDetailInfo(jobDetailToTimeLine, Sets.newHashSet(shiftBelongDate))) {
                        adCheckVo.setWarnMsg(SupSignKDString.workExpNotInDate());
                        adCheckVo.setCheckWarningPass(Boolean.FALSE);
                    }
                }
            } else {
                // Versions exist, but none covers the shift belong date.
                setAttFileCheckErrorMsg(adCheckVo);
                adCheckVo.setNotRunType(3);
                checkResult = Boolean.FALSE;
            }


        }
    }

    private void setAttFileCheckErrorMsg(AdCheckVo adCheckVo) {
        Date startDate = null;
        Date endDate = null;
        // Builds the effective range shown in the message. When enddate is later than bsed, the
        // range bsed to bsled is shown instead of startdate to enddate.
        DynamicObject attFile = adCheckVo.getAttFile();
        if (attFile != null) {
            try {
                startDate = attFile.getDate("startdate");
                endDate = attFile.getDate("enddate");
                Date bSed = attFile.getDate("bsed");
                Date bSled = attFile.getDate("bsled");
                if (endDate.compareTo(bSed) > 0) {
                    startDate = bSed;
                    endDate = bSled;
                }
            } catch (ORMDesignException e) {
                LOG.warn("setAttFileCheckErrorMsg warn:{}", e.getMessage());
            }
        }
        setErrorMsg(adCheckVo, SupSignCheckErrorMsgEnum.AttFileEffCheck, date2Str(adCheckVo.getSignDate()),
                date2Str(startDate), date2Str(endDate));
    }

    private void checkAttFileStatus(DynamicObject attFileVDy, AdCheckVo adCheckVo) {
        // Versions loaded without the atttag.attendstatus property are never rejected here.
        if (attFileVDy.containsProperty("atttag.attendstatus")) {
            if (AttStatusEnum.ATT_STOP.getCode().equals(attFileVDy.getString("atttag.attendstatus"))) {
                setErrorMsg(adCheckVo, SupSignCheckErrorMsgEnum.AttFileStatusCheck, date2Str(adCheckVo.getSignDate()));
                checkResult = Boolean.FALSE;
                adCheckVo.setNotRunType(2);
            }
        }
    }

    private void checkAttFileUsableStatus() {
        if (CollectionUtils.isEmpty(attFileBoIdList)) {
            return;
        }
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            if (!adCheckVo.isCheckPass()) {
                continue;
            }
            DynamicObject attFile = adCheckVo.getAttFile();
            // Records without a file, or whose file lacks usablestatus, are skipped. Only "-1"
            // leads to rejection.
            if (attFile == null || !attFile.containsProperty("usablestatus")) {
                continue;
            }
            String usableStatus = attFile.getString("usablestatus");
            if ("-1".equals(usableStatus)) {
                setErrorMsg(adCheckVo, SupSignKDString.attFileDiscard());
                adCheckVo.setNotRunType(5);
                checkResult = Boolean.FALSE;
            }
        }
    }

    @SuppressWarnings("all")
    private List<DynamicObject> queryAttFiles(boolean authCheck, String queryProp) {
        if (WTCCollections.isEmpty(attFileBoIdList)) {
            // Returns a modifiable empty list, so callers may still group or add to the result.
            return WTCCollections.modifiableEmptyList();
        }
        AttFileF7QueryParam attFileQueryParam = new AttFileF7QueryParam();
        // Null start and end dates load every version of each file. checkAttFile narrows them by
        // date afterwards.
        attFileQueryParam.setStartDate(null);
        attFileQueryParam.setEndDate(null);
        // setAuthCheck stays false even for the permission query. Access is limited only by the
        // form id, permission field, app id and org-auth flag set below.
        attFileQueryParam.setAuthCheck(Boolean.FALSE);
        attFileQueryParam.setSetBoIds(Sets.newHashSet(attFileBoIdList));
        attFileQueryParam.setAttStatus(null);
        // A null property list is passed for the full query. The permission query asks only for id
        // and boid, which is all checkPermission and the grouping need.
        attFileQueryParam.setProperties(queryProp);
        if (authCheck) {
            attFileQueryParam.setFormId(ctx.getBillType().getPermEntityId());
            attFileQueryParam.setPermField(ctx.getBillType().getPermPropKey());
            attFileQueryParam.setAppId(ctx.getAppId());
            attFileQueryParam.setOrgAuthCheck(Boolean.TRUE);
        }
        attFileQueryParam.setUsableStatus(USABLESTATUS);
        IAttFileQueryService attFileQueryService = AttFileQueryServiceImpl.getInstance();
        return attFileQueryService.queryAttFilesByCustomAuth(attFileQueryParam);
    }


}
