/*
 * Adapts a TpBillWithTimeVo for the SDK, forwarding bill id, bill number, employee, att-file and
 * parent ids as primitive longs. Each entry row is wrapped in a TpBillEntryEntityValidVoExtImpl.
 * CardMatchTaskVoExtImpl.getTpBillMap creates one such adapter per bill.
 */
package kd.wtc.wtpm.business.ext.model.cardmatch;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.wtc.wtam.business.model.TpBillEntryEntityValidVoExt;
import kd.sdk.wtc.wtam.business.model.TpBillWithTimeVoExt;
import kd.wtc.wtbs.common.model.bill.tp.TpBillEntryEntityValidVo;
import kd.wtc.wtbs.common.model.bill.tp.TpBillWithTimeVo;

public class TpBillWithTimeVoExtImpl implements TpBillWithTimeVoExt {
    private final TpBillWithTimeVo tpBillWithTimeVo;
    public TpBillWithTimeVoExtImpl(TpBillWithTimeVo tpBillWithTimeVo) {
        this.tpBillWithTimeVo = tpBillWithTimeVo;
    }
    @Override
    public long getId() {
        return tpBillWithTimeVo.getId();
    }

    @Override
    public String getBillNo() {
        return tpBillWithTimeVo.getBillNo();
    }

    @Override
    public long getEmployeeId() {
        return tpBillWithTimeVo.getEmployeeId();
    }

    @Override
    public long getAttFileBoId() {
        return tpBillWithTimeVo.getAttFileBoId();
    }

    @Override
    public long getAttFileVid() {
        return tpBillWithTimeVo.getAttFileVid();
    }

    @Override
    public long getParentId() {
        return tpBillWithTimeVo.getParentId();
    }

    @Override
    public List<TpBillEntryEntityValidVoExt> getEntryEntities() {
        // Entries are rewrapped on every call, in source order. The adapters read through to the
        // entry objects, so no entry data is copied, and a null entry list would throw at size().
        List<TpBillEntryEntityValidVo> tpList = tpBillWithTimeVo.getEntryEntities();
        List<TpBillEntryEntityValidVoExt>  tpExtList = new ArrayList<>(tpList.size());
        for (TpBillEntryEntityValidVo vo : tpList) {
            TpBillEntryEntityValidVoExt voExt = new TpBillEntryEntityValidVoExtImpl(vo);
            tpExtList.add(voExt);
        }
        return tpExtList;
    }
}
