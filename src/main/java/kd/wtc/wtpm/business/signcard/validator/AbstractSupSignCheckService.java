/*
 * Base for supplementary-sign checks that share one AdCheckContext. During set-up a subclass calls
 * getRemainAdCheckVoList to keep the check items that have passed so far and also pass
 * busDiffCheck, together with their distinct attendance-file and employee ids. setErrorMsg marks
 * an item failed and fills its message, either from a message enum chosen by bill type or from a
 * format string.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.enums.SupSignCheckErrorMsgEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 补刷卡校验服务基类
 */
public abstract class AbstractSupSignCheckService implements ISupSignCheckService {
    protected static final Log LOG = LogFactory.getLog(AbstractSupSignCheckService.class);

    protected AdCheckContext ctx;

    /**
     * 剩余待检查的补刷卡列表
     */
    protected List<AdCheckVo> remainAdCheckVoList;

    /**
     * Holds the distinct attendance-file ids of the remaining items, filled by
     * getRemainAdCheckVoList. Their order follows the hash set, not the order of the items.
     */
    protected List<Long> attFileBoIdList;

    protected List<Long> employeeIdList;

    /**
     * 参数是任务执行上下文
     *
     * @param adCheckContext 补刷卡单上下文
     */
    protected AbstractSupSignCheckService(AdCheckContext adCheckContext) {
        ctx = adCheckContext;
    }

    public DynamicObject getDyDate(List<DynamicObject> dys, Date date, boolean isTimeHis) {
        return SignCardCommonService.getDyDate(dys, date, isTimeHis);
    }

    /**
     * 设置检查结果为否定，并根据枚举设置错误信息
     *
     * @param adCheckVo 检查信息
     * @param msgEnum   检查异常枚举
     * @param params    格式化参数
     */
    public void setErrorMsg(AdCheckVo adCheckVo, SupSignCheckErrorMsgEnum msgEnum, Object... params) {
        // The item is marked failed even when no branch below matches. A bill type not listed
        // below keeps its previous message.
        adCheckVo.setCheckPass(false);
        if (ctx.getBillType() == SignCardBillTypeEnum.SELF_BILL || ctx.getBillType() == SignCardBillTypeEnum.OTHER_BILL) {
            // Self and other bills share the single-bill text, batch bills use the batch text and
            // sign-card bills the apply text. Each is formatted with the given params.
            adCheckVo.setErrorMsg(String.format(Locale.ROOT,msgEnum.getSingleSupSign().get(), params));
        } else if (ctx.getBillType() == SignCardBillTypeEnum.SUPSIGN_BATCHBILL) {
            adCheckVo.setErrorMsg(String.format(Locale.ROOT,msgEnum.getBatchSupSign().get(), params));
        }else if (ctx.getBillType() == SignCardBillTypeEnum.SIGNCARD_BILL) {
            adCheckVo.setErrorMsg(String.format(Locale.ROOT,msgEnum.getSignCardApply().get(), params));
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("AbstractSupSignCheckService setErrorMsg result:{}", adCheckVo.getErrorMsg());
        }
    }

    protected void setErrorMsg(AdCheckVo adCheckVo, String format, Object... params) {
        adCheckVo.setCheckPass(false);
        // The pattern is first filled in MessageFormat style ({0}), and the result is then passed
        // to String.format for any %-placeholders. If that second step throws, the MessageFormat
        // text is kept and a warning is logged.
        String errorMsg = MessageFormat.format(format, params);
        try {
            errorMsg = String.format(Locale.ROOT,errorMsg, params);
        } catch (Exception e) {
            if (LOG.isWarnEnabled()){
                LOG.warn("AbstractSupSignCheckService setErrorMsg error result:{}", errorMsg);
            }

        }
        adCheckVo.setErrorMsg(errorMsg);
        if (LOG.isDebugEnabled()) {
            LOG.debug("AbstractSupSignCheckService setErrorMsg result:{}", adCheckVo.getErrorMsg());
        }
    }

    /**
     * 子类初始化时可以调用，将剩下的未校验过的数据赋值进来
     */
    protected void getRemainAdCheckVoList() {
        // The list and the id lists are rebuilt on every call, so a later call reflects items
        // failed by checks run in between.
        remainAdCheckVoList = new ArrayList<>(10);
        Set<Long> attFileIdSet = Sets.newHashSetWithExpectedSize(10);
        Set<Long> employeeIdSet = Sets.newHashSetWithExpectedSize(10);
        for (AdCheckVo adCheckVo : ctx.getAdCheckVoList()) {
            // Items already failed by an earlier check are skipped, and busDiffCheck lets a
            // subclass drop more.
            if (adCheckVo.isCheckPass() && busDiffCheck(adCheckVo)) {
                remainAdCheckVoList.add(adCheckVo);
                attFileIdSet.add(adCheckVo.getAttFileId());
                employeeIdSet.add(adCheckVo.getEmployeeId());
            }
        }
        employeeIdList = Lists.newArrayList(employeeIdSet);
        attFileBoIdList = Lists.newArrayList(attFileIdSet);
    }

    /**
     * 业务差异性检查点，不同单据会有不同的检查过程
     *
     * @param adCheckVo 单据服务层检查vo
     * @return 是否通过检查
     */
    protected boolean busDiffCheck(AdCheckVo adCheckVo) {
        // The default keeps every item that has passed.
        return true;
    }

    public String date2Str(Date date) {
        // A null date gives an empty string instead of a formatted value.
        if (date == null) {
            return "";
        }
        return WTCInteDateUtil.formatDateBySysTzAndUserFmt(date);
    }
}
