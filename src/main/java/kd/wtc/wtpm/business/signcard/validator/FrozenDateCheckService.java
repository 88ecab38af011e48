/*
 * Checks that no pending item falls in the frozen period of its attendance file: the file version
 * covering the shift-belong date carries the frozen range (wtteinfo.frozenstartdate to
 * wtteinfo.frozenenddate, both ends inclusive); a range with a missing end freezes nothing.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.wtc.wtbs.business.web.file.AttFileQueryHelper;
import kd.wtc.wtpm.enums.SupSignCheckErrorMsgEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 考勤冻结期间校验
 */
public class FrozenDateCheckService extends AbstractSupSignCheckService {

    /**
     * Instance field, not a local: once an item fails it stays false for later check calls on this
     * object.
     */
    private boolean checkResult = true;

    /**
     * 考勤档案版本，按boid分组
     */
    private Map<Long, List<DynamicObject>> attFileVListMap = new NullableConcurrentHashMap<>(0);

    public FrozenDateCheckService(AdCheckContext ctx) {
        super(ctx);
    }

    @Override
    public void init() {
        // Guards against reloading: when the remaining item list is already set, init returns
        // before querying.
        if (remainAdCheckVoList != null) {
            return;
        }
        getRemainAdCheckVoList();
        if (CollectionUtils.isEmpty(remainAdCheckVoList)) {
            return;
        }
        // One query loads all versions of the listed files, fetching only the fields the date
        // lookup and the frozen range read.
        List<DynamicObject> attFiles = AttFileQueryHelper.queryAttFileByIds("id,boid,bsed,bsled,wtteinfo", attFileBoIdList);
        // Grouping by boid puts every version of one file in one list, so getDyDate can pick among
        // that file's versions by date.
        attFileVListMap = attFiles.stream().collect(Collectors.groupingBy(item -> item.getLong("boid")));
    }

    @Override
    public boolean check() {
        if (CollectionUtils.isEmpty(remainAdCheckVoList)) {
            return true;
        }
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            Date shiftBelongDate = adCheckVo.getShiftBelongDate();
            // The map is keyed by boid, so the item's attendance file id is used as a BO id here.
            DynamicObject attFileV = getDyDate(attFileVListMap.get(adCheckVo.getAttFileId()), shiftBelongDate, true);
            if (attFileV == null) {
                continue;
            }
            Date frozenStart = attFileV.getDate("wtteinfo.frozenstartdate");
            Date frozenEnd = attFileV.getDate("wtteinfo.frozenenddate");
            // Example: frozen 1st to 10th; a shift-belong date of the 10th is neither before the
            // 1st nor after the 10th and fails, while the 11th passes. The comparison is by exact
            // time, not by day.
            if (frozenStart != null && frozenEnd != null && !shiftBelongDate.before(frozenStart) && !shiftBelongDate.after(frozenEnd)) {
                setErrorMsg(adCheckVo, SupSignCheckErrorMsgEnum.FrozenDateCheck, date2Str(shiftBelongDate));
                adCheckVo.setNotRunType(4);
                checkResult = false;
            }
        }
        return checkResult;
    }
}
