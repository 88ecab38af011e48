/* Stand-in for the platform's list view: a form listing the bills of an entity, with the row in focus. */
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {

    private final String billFormId;
    private final String entityTypeId;
    private ListSelectedRow currentSelectedRowInfo;

    public ListView(String billFormId, String entityTypeId, FormShowParameter formShowParameter) {
        super("bos_list", formShowParameter, null);
        this.billFormId = billFormId;
        this.entityTypeId = entityTypeId;
    }

    /**
     * The entity of the bills listed.
     */
    public String getEntityTypeId() {
        return entityTypeId;
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow currentSelectedRowInfo) {
        this.currentSelectedRowInfo = currentSelectedRowInfo;
    }
}
