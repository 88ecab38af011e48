/* Stand-in for the platform's parameter of a bill form to show: the bill's id, caption, status and close call-back too. */
package kd.bos.bill;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private String caption;
    private OperationStatus status;
    private CloseCallBack closeCallBack;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
