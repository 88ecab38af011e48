/*
 * Stand-in for the platform's attendance-file query of a selection form: the same conditions as a
 * file query, plus the form, app and field whose permission applies; the stand-in's user may see
 * every file.
 */
package kd.wtc.wtbs.common.model.attfile;

public class AttFileF7QueryParam extends AttFileQueryParam {

    private String formId;
    private String appId;
    private String permField;

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPermField(String permField) {
        this.permField = permField;
    }

    public void setOrgAuthCheck(Boolean orgAuthCheck) {
        setAuthCheck(orgAuthCheck);
    }
}
