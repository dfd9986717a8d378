// Stand-in for the shared treasury module's input helper: must-input by key, and values set without events or without marking the form changed.
package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;

public class TmcViewInputHelper {
    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            FieldEdit edit = view.getControl(key);
            edit.setMustInput(mustInput);
        }
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        setValWithoutPropChgEvt(view, model, key, value, -1);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        model.beginInit();
        model.setValue(key, value, row);
        model.endInit();
        view.updateView(key);
    }

    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, int row, String... keys) {
        for (String key : keys) {
            setValWithoutPropChgEvt(view, model, key, null, row);
        }
    }

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value, int row) {
        boolean changed = model.isDataChanged();
        model.setValue(key, value, row);
        model.setDataChanged(changed);
    }
}
