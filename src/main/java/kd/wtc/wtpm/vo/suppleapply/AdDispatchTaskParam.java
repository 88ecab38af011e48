/*
 * Bundles what a supplement background task needs: the class to run, bill type, operation, ids to
 * process, flags and an optional date range. The @JSONField marks on the billDys accessors keep
 * loaded records out of fastjson serialization and deserialization, so only the plain fields
 * travel with the task. dataIds starts as an empty HashSet with initial capacity 16, so a caller
 * can add ids without setting it first.
 */
package kd.wtc.wtpm.vo.suppleapply;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;

/**
 * 补签单据后台任务参数
 */
public class AdDispatchTaskParam {

    private String className;
    private SignCardBillTypeEnum billType;
    private String opType;
    /**
     * 单据id、明细id或人员id，任务执行时会从中移除已处理的id，须为可修改的集合
     */
    private Set<Long> dataIds = new HashSet<>(16);
    /**
     * A primitive flag that is false unless set. billDys is read only on the synchronous path.
     */
    private boolean sync;
    private boolean needGenSignCard;
    /**
     * 仅同步执行时使用，不参与序列化
     */
    private DynamicObject[] billDys;
    /**
     * An optional range. Both dates stay null unless set.
     */
    private Date startDate;
    private Date endDate;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public SignCardBillTypeEnum getBillType() {
        return billType;
    }

    public void setBillType(SignCardBillTypeEnum billType) {
        this.billType = billType;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public Set<Long> getDataIds() {
        return dataIds;
    }

    /**
     * Replaces the set wholesale. Ids are removed from it while the task runs, so an immutable set
     * such as Set.of(...) or Collections.emptySet() would fail at the first removal.
     */
    public void setDataIds(Set<Long> dataIds) {
        this.dataIds = dataIds;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public boolean isNeedGenSignCard() {
        return needGenSignCard;
    }

    public void setNeedGenSignCard(boolean needGenSignCard) {
        this.needGenSignCard = needGenSignCard;
    }

    /**
     * Excluding the getter keeps record arrays out of the JSON. Excluding the setter means a
     * deserialized param always has billDys null.
     */
    @JSONField(serialize = false, deserialize = false)
    public DynamicObject[] getBillDys() {
        return billDys;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setBillDys(DynamicObject[] billDys) {
        this.billDys = billDys;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
