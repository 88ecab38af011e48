/* Stand-in for the platform's form view contract, which the platform hands to form code. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    <T> T getControl(String key);

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);
}
