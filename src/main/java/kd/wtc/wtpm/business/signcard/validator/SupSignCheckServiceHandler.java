/*
 * Runs an ordered set of supplementary-sign check services over one batch of check VOs that share
 * a single AdCheckContext. The constructor fills the context with the VOs, bill type, app id and
 * the earliest-to-latest shift-belong date range. Each public entry point picks a service list and
 * hands it to execute. execute creates each service by reflection with the shared context, caches
 * it by class name, runs its init only once and then its check. The overall result is false if any
 * service fails, and non-business exceptions are wrapped into a KDBizException.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

public class SupSignCheckServiceHandler {

    private final static Log LOG = LogFactory.getLog(SupSignCheckServiceHandler.class);

    private AdCheckContext ctx;

    private ISupSignCheckService checkService;
    /**
     * Service instances cached by class name, so repeated entry-point calls on one handler reuse
     * them and the state they loaded.
     */
    private Map<String, ISupSignCheckService> checkserviceMap = new NullableConcurrentHashMap<>(10);

    /**
     * Records which service instances have already run init, keyed by the instance's toString.
     */
    private Map<String, Boolean> hasinitMap = new NullableConcurrentHashMap<>(10);

    /**
     * Order matters: RuleCheckService must precede TimeSetCheckService and CountSetCheckService
     * because its init puts the time-set and count-set ids into ctx.
     */
    private List<Class<? extends ISupSignCheckService>> singleBillCheck = Lists.newArrayList(
            SignDateCheckService.class,
            AttFileCheckService.class,
            FrozenDateCheckService.class,
            ShiftCheckService.class,
            AttFilePlanCheckService.class,
            PlanCheckService.class,
            RuleCheckService.class,
            ReasonCheckService.class,
            AttPeriodCheckService.class,
            TimeSetCheckService.class,
            CountSetCheckService.class,
            ArchiveControlCheckService.class
    );

    /**
     * Built as its own list from singleBillCheck's contents when the handler is constructed.
     */
    private List<Class<? extends ISupSignCheckService>> singleBillCheckEdit = Lists.newArrayList(singleBillCheck);

    private List<Class<? extends ISupSignCheckService>> batchCheck = Lists.newArrayList(
            SignDateCheckService.class,
            AttFileCheckService.class,
            FrozenDateCheckService.class,
            ShiftCheckService.class,
            AttFilePlanCheckService.class,
            PlanCheckService.class,
            RuleCheckService.class,
            ReasonCheckService.class,
            AttPeriodCheckService.class,
            TimeSetCheckService.class,
            CountSetCheckService.class,
            ArchiveControlCheckService.class
    );

    private List<Class<? extends ISupSignCheckService>> signcardCheck = Lists.newArrayList(
            AttFileCheckService.class,
            ShiftCheckService.class,
            FrozenDateCheckService.class,
            ArchiveControlCheckService.class
    );

    private List<Class<? extends ISupSignCheckService>> changeBillCheck = Lists.newArrayList(
            FrozenDateCheckService.class,
            ArchiveControlCheckService.class
    );

    public SupSignCheckServiceHandler(List<AdCheckVo> adCheckVoList, SignCardBillTypeEnum billType) {
        this(adCheckVoList, billType, null);
    }

    public SupSignCheckServiceHandler(List<AdCheckVo> adCheckVoList, SignCardBillTypeEnum billType, String appId) {
        ctx = new AdCheckContext();
        ctx.setAdCheckVoList(adCheckVoList);
        ctx.setBillType(billType);
        // Without an explicit app id, the bill type's permission app number is used.
        if (HRStringUtils.isNotEmpty(appId)) {
            ctx.setAppId(appId);
        } else {
            // 获取当前业务应用id
            ctx.setAppId(billType.getPermAppNumber());
        }
        // Collects the distinct shift-belong dates and sorts them. For example, dates of the 3rd,
        // 1st and 3rd give the range (1st, 3rd). An empty list leaves the range unset.
        if (!CollectionUtils.isEmpty(adCheckVoList)) {
            // 所有日期
            Set<Date> allDateSet = Sets.newHashSetWithExpectedSize(adCheckVoList.size());
            for (AdCheckVo adCheckVo : adCheckVoList) {
                allDateSet.add(adCheckVo.getShiftBelongDate());
            }
            List<Date> sortedAllDateList = allDateSet.stream().sorted().collect(Collectors.toList());
            Tuple<Date, Date> billMaxDateRange = new Tuple<>(sortedAllDateList.get(0), sortedAllDateList.get(sortedAllDateList.size() - 1));
            ctx.setBillMaxDateRange(billMaxDateRange);

        }
    }


    /**
     * Services are created through their one-argument AdCheckContext constructor, so
     * RuleCheckService always runs here with needQueryEx true. A reflection failure is logged and
     * yields null, which computeIfAbsent does not store.
     */
    private SupSignCheckServiceHandler resetCheckService(Class<? extends ISupSignCheckService> checkServiceClass) {
        String className = checkServiceClass.getName();
        checkService = checkserviceMap.computeIfAbsent(className, key -> {
            try {
                Constructor<? extends ISupSignCheckService> constructor = checkServiceClass.getConstructor(AdCheckContext.class);
                checkService = constructor.newInstance(ctx);
            } catch (Exception ex) {
                LOG.error("SupSignCheckServiceHandler.resetCheckService error.", ex);
                return null;
            }
            return checkService;
        });

        return this;
    }


    public boolean supSignCheck() throws KDBizException {
        return execute(singleBillCheck);
    }

    public boolean supSignBatchCheck() throws KDBizException {
        return execute(batchCheck);
    }

    public boolean signCardApplyCheck() throws KDBizException {
        return execute(signcardCheck);
    }

    public boolean singleBillEditCheck() throws KDBizException {
        return execute(singleBillCheckEdit);
    }

    public boolean changeBillCheck() throws KDBizException {
        return execute(changeBillCheck);

    }

    /**
     * Every service in the list runs even after one fails, so all errors are gathered on the VOs
     * before the combined result is returned.
     */
    private boolean execute(List<Class<? extends ISupSignCheckService>> serviceList) {
        boolean success = true;
        try {

            for (Class<? extends ISupSignCheckService> clazz : serviceList) {
                boolean singleResult = resetCheckService(clazz).init().check();
                if (!singleResult) {
                    success = false;
                }
            }
        } catch (Exception ex) {
            LOG.warn("SupSignCheckServiceHandler.execute cause err", ex);
            // Business exceptions propagate unchanged; any other exception becomes a
            // KDBizException carrying its message.
            if (ex instanceof KDBizException) {
                throw ex;
            } else {
                String errMsg = ResManager.loadKDString("系统异常，请联系管理员:%s",
                        "SupSignCheckServiceHandler_0", "wtc-wtpm-business", new Object[0]);
                throw new KDBizException(new ErrorCode("", errMsg), new Object[]{ex.getMessage()});
            }
        }
        return success;
    }


    private boolean check() {

        // An empty VO list makes every entry point return false, because check is still called
        // even though init did nothing.
        if (CollectionUtils.isEmpty(ctx.getAdCheckVoList())) {
            return false;
        }

        return checkService.check();
    }


    private SupSignCheckServiceHandler init() {

        if (CollectionUtils.isEmpty(ctx.getAdCheckVoList())) {
            return this;
        }

        // The guard makes init run once per service instance for this handler, even across several
        // entry-point calls.
        if (!hasinitMap.containsKey(checkService.toString())) {
            checkService.init();
            // 保存
            hasinitMap.put(checkService.toString(), Boolean.TRUE);
        }
        return this;
    }

    /**
     * Stored on the shared context that every service was constructed with.
     */
    public void setCheckReason(boolean checkReason) {
        if (ctx != null) {
            ctx.setCheckReason(checkReason);
        }
    }

    public void setFormOpKey(String formOpKey) {
        if (ctx != null) {
            ctx.setFormOpKey(formOpKey);
        }
    }

}
