/*
 * Presents one Tp bill entry row to extension code, forwarding its type, ids, row position, start
 * and end methods, and dates straight from the wrapped entry. Its list of valid-time objects is
 * converted into TpEntryValidTimeVoExt adapters. It sits between TpBillWithTimeVoExtImpl, which
 * creates one per entry, and TpEntryValidTimeVoExtImpl, which it creates per valid-time object.
 */
package kd.wtc.wtpm.business.ext.model.cardmatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.sdk.wtc.wtam.business.model.TpBillEntryEntityValidVoExt;
import kd.sdk.wtc.wtam.business.model.TpEntryValidTimeVoExt;
import kd.wtc.wtbs.common.model.bill.tp.TpBillEntryEntityValidVo;
import kd.wtc.wtbs.common.model.bill.tp.TpEntryValidTimeVo;

public class TpBillEntryEntityValidVoExtImpl implements TpBillEntryEntityValidVoExt {
    private final TpBillEntryEntityValidVo tpBillEntryEntityValidVo;
    public TpBillEntryEntityValidVoExtImpl(TpBillEntryEntityValidVo tpBillEntryEntityValidVo) {
        this.tpBillEntryEntityValidVo = tpBillEntryEntityValidVo;
    }

    @Override
    public long getTpTypeId() {
        return tpBillEntryEntityValidVo.getTpTypeId();
    }

    @Override
    public long getId() {
        return tpBillEntryEntityValidVo.getId();
    }

    @Override
    public int getRowIndex() {
        return tpBillEntryEntityValidVo.getRowIndex();
    }

    @Override
    public String getStartMethod() {
        return tpBillEntryEntityValidVo.getStartMethod();
    }

    @Override
    public long getAttFileBoid() {
        return tpBillEntryEntityValidVo.getAttFileBoid();
    }

    @Override
    public String getEndMethod() {
        return tpBillEntryEntityValidVo.getEndMethod();
    }

    @Override
    public Date getStartDate() {
        return tpBillEntryEntityValidVo.getStartDate();
    }

    @Override
    public Date getEndDate() {
        return tpBillEntryEntityValidVo.getEndDate();
    }

    @Override
    public Date getOwnDate() {
        return tpBillEntryEntityValidVo.getOwnDate();
    }

    @Override
    public String getBillNo() {
        return tpBillEntryEntityValidVo.getBillNo();
    }

    @Override
    public int getRowCount() {
        return tpBillEntryEntityValidVo.getRowCount();
    }

    @Override
    public List<TpEntryValidTimeVoExt> getTpEntryValidTimeVoList() {
        // The source list comes from getVaEntryValidTimeVoList, whose elements are
        // TpEntryValidTimeVo.
        List<TpEntryValidTimeVo> tpList = tpBillEntryEntityValidVo.getVaEntryValidTimeVoList();
        // Sized to the source and filled in order, so positions match. A null source list would
        // throw at size().
        List<TpEntryValidTimeVoExt> tpExtList = new ArrayList<>(tpList.size());
        for (TpEntryValidTimeVo vo : tpList) {
            // Each call makes new wrappers, so identity comparisons between results of separate
            // calls fail even for the same element.
            TpEntryValidTimeVoExt voExt = new TpEntryValidTimeVoExtImpl(vo);
            tpExtList.add(voExt);
        }
        return tpExtList;
    }
}
