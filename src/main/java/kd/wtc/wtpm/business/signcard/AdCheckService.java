/*
 * Builds AdCheckVo lists for sign-card pre-checks from bill rows, attendance file rows and
 * supplementary sign entries, then runs them through a fixed chain of validators. The
 * genAdCheckVoList overloads and genAdCheckVoListByMulPriSup each map a different input shape onto
 * the same VO fields. In every path the shift belong date is derived through SignCardCommonService
 * from the sign date and point tag. initCalcAdCheckVoQuotaPool wraps the list in one
 * AdCheckContext, computes the overall belong-date span and hands that shared context to six
 * validators, each initialised and then checked in turn. All members are static, and the class
 * holds no state besides its logger.
 */
package kd.wtc.wtpm.business.signcard;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.time.StopWatch;
import kd.wtc.wtpm.business.signcard.validator.AttFileCheckService;
import kd.wtc.wtpm.business.signcard.validator.AttFilePlanCheckService;
import kd.wtc.wtpm.business.signcard.validator.AttPeriodCheckService;
import kd.wtc.wtpm.business.signcard.validator.CountSetCheckService;
import kd.wtc.wtpm.business.signcard.validator.ISupSignCheckService;
import kd.wtc.wtpm.business.signcard.validator.PlanCheckService;
import kd.wtc.wtpm.business.signcard.validator.RuleCheckService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

public class AdCheckService {

    private static final Log LOG = LogFactory.getLog(AdCheckService.class);

    private AdCheckService() {

    }

    /**
     * 生成前置控制入参
     * @param batchBillDetailList
     * @return
     */
    public static List<AdCheckVo> genAdCheckVoList(List<DynamicObject> batchBillDetailList) {
        // An empty input yields an empty mutable list.
        if (CollectionUtils.isEmpty(batchBillDetailList)) {
            return new ArrayList<>(0);
        }

        List<AdCheckVo> adCheckVoList = new ArrayList<>(batchBillDetailList.size());
        for (DynamicObject listData : batchBillDetailList) {
            // Each detail row is expected to carry a supsigninfo reference, because genAdCheckVo
            // reads its fields without a null check.
            DynamicObject signInfoDy = listData.getDynamicObject("supsigninfo");
            AdCheckVo adCheckVo = genAdCheckVo(listData, signInfoDy);
            // The VO id is the detail row's own id, not a bill id, and the entry id stays unset on
            // this path.
            adCheckVo.setId(listData.getLong("id"));
            adCheckVoList.add(adCheckVo);
        }

        return adCheckVoList;
    }

    /**
     * Employee and attendance file values are copied only when those references are present, so a
     * row without them leaves those VO fields unset. Every sign field always comes from
     * signInfoDy.
     */
    private static AdCheckVo genAdCheckVo(DynamicObject listDataDy, DynamicObject signInfoDy) {
        AdCheckVo adCheckVo = new AdCheckVo();
        DynamicObject employeeDy = listDataDy.getDynamicObject("employee");
        if (employeeDy != null) {
            adCheckVo.setEmployeeId(employeeDy.getLong("id"));
            adCheckVo.setEmployeeName(employeeDy.getString("name"));
        }

        DynamicObject attFileBo = listDataDy.getDynamicObject("attfile");
        if (attFileBo != null) {
            adCheckVo.setAttFileId(attFileBo.getLong("id"));
            adCheckVo.setAttFile(attFileBo);
        }

        adCheckVo.setSignDate(signInfoDy.getDate("signdate"));
        // The belong date is shifted from the sign date by the point tag; for example, tag E moves
        // it to the previous day.
        adCheckVo.setShiftBelongDate(SignCardCommonService.getShiftBelongDate(signInfoDy));
        adCheckVo.setSuppleWorkTime(signInfoDy.getInt("suppleworktime"));
        adCheckVo.setReason(signInfoDy.getDynamicObject("applyreason"));
        adCheckVo.setSupSignInfoId(signInfoDy.getLong("id"));
        return adCheckVo;
    }

    /**
     * 根据人员信息和申请信息，生成前置控制入参
     * @param billId
     * @param currAttFileList
     * @param supSignInfoList
     * @return
     */
    public static List<AdCheckVo> genAdCheckVoList(long billId, List<DynamicObject> currAttFileList,
                                                   List<DynamicObject> supSignInfoList) {
        return genAdCheckVoList(billId, currAttFileList, supSignInfoList, false);
    }

    /**
     * Builds the cross product of files and sign entries: every sign entry is paired with every
     * attendance file, so 2 files and 3 entries give up to 6 VOs, all carrying billId and the
     * isChange flag. Entries with no sign date are skipped for every file, so the presized
     * capacity is only an upper bound.
     */
    public static List<AdCheckVo> genAdCheckVoList(long billId, List<DynamicObject> currAttFileList,
                                                   List<DynamicObject> supSignInfoList, boolean isChange) {
        int size = currAttFileList.size() * supSignInfoList.size();
        List<AdCheckVo> adCheckVoList = new ArrayList<>(size);
        for (DynamicObject attFileDy : currAttFileList) {
            for (DynamicObject signInfoDy : supSignInfoList) {
                if (signInfoDy.getDate("signdate") == null) {
                    continue;
                }
                AdCheckVo adCheckVo = new AdCheckVo();
                adCheckVo.setId(billId);
                // The entry id and the sup sign info id both take the sign entry's id.
                adCheckVo.setEntryId(signInfoDy.getLong("id"));
                adCheckVo.setEmployeeId(attFileDy.getLong("employee.id"));
                adCheckVo.setEmployeeName(attFileDy.getString("employee.name"));
                // The file id here comes from boid, whereas the batch path uses the referenced
                // file's id field.
                adCheckVo.setAttFileId(attFileDy.getLong("boid"));
                adCheckVo.setAttFile(attFileDy);
                adCheckVo.setSignDate(signInfoDy.getDate("signdate"));
                adCheckVo.setShiftBelongDate(SignCardCommonService.getShiftBelongDate(signInfoDy));
                adCheckVo.setSuppleWorkTime(signInfoDy.getInt("suppleworktime"));
                adCheckVo.setReason(signInfoDy.getDynamicObject("applyreason"));
                adCheckVo.setSupSignInfoId(signInfoDy.getLong("id"));
                adCheckVo.setChange(isChange);
                adCheckVoList.add(adCheckVo);
            }
        }

        return adCheckVoList;
    }

    public static List<AdCheckVo> genAdCheckVoList(List<DynamicObject> currAttFileList,
                                                   List<DynamicObject> supSignInfoList) {
        // Delegates with bill id 0 and isChange false.
        return genAdCheckVoList(0L, currAttFileList, supSignInfoList, false);
    }

    public static List<AdCheckVo> genAdCheckVoList(List<DynamicObject> currAttFileList, List<DynamicObject> supSignInfoList,
                                                   boolean isChange) {
        return genAdCheckVoList(0L, currAttFileList, supSignInfoList, isChange);
    }

    /**
     * 生成多主类型单人数据前置控制入参
     * @param currentAttFileList
     * @param cardInfoList
     * @return
     */
    public static List<AdCheckVo> genAdCheckVoListByMulPriSup(List<DynamicObject> currentAttFileList,
                                                              List<DynamicObject> cardInfoList) {
        // Indexes the current files by boid. If two files share a boid the first is kept, so
        // duplicates never make the collector throw.
        Map<Long, DynamicObject> currentAttFileMap = currentAttFileList.stream()
                .collect(Collectors.toMap(item -> item.getLong("boid"), Function.identity(), (k1, k2) -> k1));
        List<AdCheckVo> adCheckVoList = new ArrayList<>(cardInfoList.size());
        for (DynamicObject cardInfo : cardInfoList) {
            AdCheckVo adCheckVo = new AdCheckVo();
            DynamicObject priAttFile = cardInfo.getDynamicObject("multipriattfile");
            // Card rows without a multi-primary file reference are skipped, and so are rows whose
            // file boid is not in the current list.
            if (priAttFile == null) {
                continue;
            }
            long attFileBoId = priAttFile.getLong("boid");
            DynamicObject currAttFile = currentAttFileMap.get(attFileBoId);
            if (currAttFile != null) {
                adCheckVo.setEmployeeId(currAttFile.getLong("employee.id"));
                adCheckVo.setEmployeeName(currAttFile.getString("employee.name"));
                adCheckVo.setAttFileId(currAttFile.getLong("boid"));
                adCheckVo.setAttFile(currAttFile);
                // All sign fields come from the pri-prefixed columns. The belong date uses
                // getMulPriShiftBelongDate, which applies the same point-tag shift to prisigndate.
                adCheckVo.setSignDate(cardInfo.getDate("prisigndate"));
                adCheckVo.setShiftBelongDate(SignCardCommonService.getMulPriShiftBelongDate(cardInfo));
                adCheckVo.setSuppleWorkTime(cardInfo.getInt("prisuppleworktime"));
                adCheckVo.setReason(cardInfo.getDynamicObject("priapplyreason"));
                adCheckVo.setSupSignInfoId(cardInfo.getLong("id"));
                adCheckVo.setEntryId(cardInfo.getLong("id"));
                adCheckVoList.add(adCheckVo);
            }
        }

        return adCheckVoList;
    }

    /**
     * 单张单据的场景
     * 只有一个人一个单据，但是单据里面的明细为多行
     * @param billDataEntityList
     * @return
     */
    public static List<AdCheckVo> genAdCheckVoListForSingleBill(List<DynamicObject> billDataEntityList) {
        // Each bill contributes one attendance file and its entryentity rows. Through the
        // cross-product overload, one bill therefore yields one VO per dated entry, tagged with
        // that bill's id and ischange value.
        List<AdCheckVo> adCheckVoList = new ArrayList<>(16);
        for (DynamicObject dataEntity : billDataEntityList) {
            long billId = dataEntity.getLong("id");
            boolean isChange = dataEntity.getBoolean("ischange");
            DynamicObject attFileDy = dataEntity.getDynamicObject("attfile");
            DynamicObjectCollection supSignColl = dataEntity.getDynamicObjectCollection("entryentity");
            adCheckVoList.addAll(AdCheckService.genAdCheckVoList(billId, Lists.newArrayList(attFileDy),
                    supSignColl, isChange));
        }
        return adCheckVoList;
    }

    /**
     * 初始化前置控制入参
     * @param adCheckVoList
     * @param opKey
     * @param signCardBillTypeEnum
     */
    public static void initCalcAdCheckVoQuotaPool(List<AdCheckVo> adCheckVoList, String opKey,
                                                  SignCardBillTypeEnum signCardBillTypeEnum) {
        // Times the full validator chain with countSetCheck off and logs the elapsed milliseconds.
        StopWatch stopWatch = StopWatch.createStarted();
        initCalcAdCheckVoQuotaPool(adCheckVoList, opKey, signCardBillTypeEnum, false);
        stopWatch.stop();
        LOG.info("AdCheckService.initCalcAdCheckVoQuotaPool use time:{}", stopWatch.getTime());
    }

    /**
     * 初始化前置控制入参
     * @param adCheckVoList
     * @param opKey 操作
     * @param signCardBillTypeEnum 单据类型
     * @param countSetCheck 次数段校验
     */
    public static void initCalcAdCheckVoQuotaPool(List<AdCheckVo> adCheckVoList, String opKey,
                                                  SignCardBillTypeEnum signCardBillTypeEnum, boolean countSetCheck) {
        LOG.info("AdCheckService.initCalcAdCheckVoQuotaPool adCheckVoList.size :{}", adCheckVoList.size());
        // An empty list stops here, which also keeps getAdCheckMaxTimeRange from being called on a
        // list with no first element.
        if (CollectionUtils.isEmpty(adCheckVoList)) {
            return;
        }

        // One context is shared by all six validators. It holds the VO list, the operation key,
        // the bill type and the earliest-to-latest belong-date span, so every validator works on
        // the same VO objects.
        AdCheckContext ctx = new AdCheckContext();
        ctx.setAdCheckVoList(adCheckVoList);
        ctx.setOpKey(opKey);
        ctx.setBillType(signCardBillTypeEnum);
        ctx.setBillMaxDateRange(getAdCheckMaxTimeRange(adCheckVoList));
        // 人员信息校验
        ISupSignCheckService attFileCheckService = new AttFileCheckService(ctx, false);
        attFileCheckService.init();
        attFileCheckService.check();
        // 人员计划校验
        ISupSignCheckService attFilePlanCheckService = new AttFilePlanCheckService(ctx);
        attFilePlanCheckService.init();
        attFilePlanCheckService.check();
        //计划校验
        ISupSignCheckService planCheckService = new PlanCheckService(ctx);
        planCheckService.init();
        planCheckService.check();
        // 规则校验
        ISupSignCheckService ruleCheckService = new RuleCheckService(ctx, false);
        ruleCheckService.init();
        ruleCheckService.check();
        // 考勤期间校验
        ISupSignCheckService attPeriodCheckService = new AttPeriodCheckService(ctx, false, true);
        attPeriodCheckService.init();
        attPeriodCheckService.check();
        // 次数段校验
        ISupSignCheckService countSetCheckService = new CountSetCheckService(ctx, countSetCheck);
        countSetCheckService.init();
        countSetCheckService.check();
    }

    /**
     * Returns the earliest and latest shift belong dates by deduplicating them into a set and
     * sorting. For belong dates of days 5, 3, 5 and 9 it returns (3, 9). The list must be
     * non-empty and every belong date non-null, since sorting compares them and get(0) needs an
     * element.
     */
    public static Tuple<Date, Date> getAdCheckMaxTimeRange(List<AdCheckVo> adCheckVoList) {
        Set<Date> allDateSet = Sets.newHashSetWithExpectedSize(adCheckVoList.size());
        for (AdCheckVo adCheckVo : adCheckVoList) {
            allDateSet.add(adCheckVo.getShiftBelongDate());
        }

        List<Date> sortedAllDateList = allDateSet.stream().sorted().collect(Collectors.toList());
        return new Tuple<>(sortedAllDateList.get(0), sortedAllDateList.get(sortedAllDateList.size() - 1));
    }

}
