/* Stand-in for the platform's mobile bill container: opening a change page shows that form on the view with the page parameters. */
package kd.wtc.wtbs.business.mobile;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class BillContainerService {

    private static final BillContainerService INSTANCE = new BillContainerService();

    public static BillContainerService getInstance() {
        return INSTANCE;
    }

    public void openChangePage(IFormView view, String formId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        params.forEach(parameter::setCustomParam);
        view.showForm(parameter);
    }
}
