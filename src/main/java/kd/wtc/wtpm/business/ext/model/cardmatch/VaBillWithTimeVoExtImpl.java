/*
 * Mirrors TpBillWithTimeVoExtImpl for Va bills. Header ids and the bill number are forwarded from
 * the wrapped VaBillWithTimeVo, and each entry row is wrapped in a
 * VaBillEntryEntityValidVoExtImpl. CardMatchTaskVoExtImpl.getVaBillMap creates one such adapter
 * per bill.
 */
package kd.wtc.wtpm.business.ext.model.cardmatch;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.wtc.wtabm.business.model.VaBillEntryEntityValidVoExt;
import kd.sdk.wtc.wtabm.business.model.VaBillWithTimeVoExt;
import kd.wtc.wtbs.common.model.bill.va.VaBillEntryEntityValidVo;
import kd.wtc.wtbs.common.model.bill.va.VaBillWithTimeVo;

public class VaBillWithTimeVoExtImpl implements VaBillWithTimeVoExt {
    private final VaBillWithTimeVo vaBillWithTimeVo;
    public VaBillWithTimeVoExtImpl(VaBillWithTimeVo vaBillWithTimeVo) {
        this.vaBillWithTimeVo = vaBillWithTimeVo;
    }
    @Override
    public long getId() {
        return vaBillWithTimeVo.getId();
    }

    @Override
    public String getBillNo() {
        return vaBillWithTimeVo.getBillNo();
    }

    @Override
    public long getEmployeeId() {
        return vaBillWithTimeVo.getEmployeeId();
    }

    @Override
    public long getAttFileBoId() {
        return vaBillWithTimeVo.getAttFileBoId();
    }

    @Override
    public long getAttFileVid() {
        return vaBillWithTimeVo.getAttFileVid();
    }

    @Override
    public long getParentId() {
        return vaBillWithTimeVo.getParentId();
    }
    @Override
    public List<VaBillEntryEntityValidVoExt> getEntryEntities() {
        // Rebuilt on every call in source order with fresh wrappers around the same entry objects.
        // A null entry list would throw at size().
        List<VaBillEntryEntityValidVo> voList = vaBillWithTimeVo.getEntryEntities();
        List<VaBillEntryEntityValidVoExt> voExtList = new ArrayList<>(voList.size());
        for (VaBillEntryEntityValidVo vo : voList) {
            VaBillEntryEntityValidVoExt voExt = new VaBillEntryEntityValidVoExtImpl(vo);
            voExtList.add(voExt);
        }
        return voExtList;
    }
}
