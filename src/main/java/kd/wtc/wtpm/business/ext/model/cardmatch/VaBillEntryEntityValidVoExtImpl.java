/*
 * Presents one Va bill entry row to extension code. VaBillWithTimeVoExtImpl creates one per entry
 * of the wrapped bill, around the same entry object.
 */
package kd.wtc.wtpm.business.ext.model.cardmatch;

import kd.sdk.wtc.wtabm.business.model.VaBillEntryEntityValidVoExt;
import kd.wtc.wtbs.common.model.bill.va.VaBillEntryEntityValidVo;

public class VaBillEntryEntityValidVoExtImpl implements VaBillEntryEntityValidVoExt {
    private final VaBillEntryEntityValidVo vaBillEntryEntityValidVo;
    public VaBillEntryEntityValidVoExtImpl(VaBillEntryEntityValidVo vaBillEntryEntityValidVo) {
        this.vaBillEntryEntityValidVo = vaBillEntryEntityValidVo;
    }
}
