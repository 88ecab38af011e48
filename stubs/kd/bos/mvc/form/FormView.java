/*
 * Stand-in for the platform's form view: the form of an entity shown with a show parameter, over a
 * data model; as it is shown it creates the controls that the form's design names in the entity
 * metadata, and it keeps what it was asked to show (forms, tips, errors) for the caller to read back.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;

public class FormView implements IFormView {

    private static final Map<String, Supplier<Object>> CONTROL_KINDS = Map.of("label", Label::new, "combo", ComboEdit::new);

    private final String pageId = UUID.randomUUID().toString();
    private final String entityId;
    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final Map<String, Object> controls = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public FormView(String entityId, FormShowParameter formShowParameter, IDataModel model) {
        this.entityId = entityId;
        this.formShowParameter = formShowParameter;
        this.model = model;
        EntityMetadataCache.getControls(formShowParameter.getFormId())
                .forEach((key, kind) -> controls.put(key, CONTROL_KINDS.get(kind).get()));
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getErrors() {
        return errors;
    }
}
