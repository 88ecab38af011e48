/* Stand-in for the platform's list view contract: the bill form listed and the row in focus. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();

    ListSelectedRow getCurrentSelectedRowInfo();
}
