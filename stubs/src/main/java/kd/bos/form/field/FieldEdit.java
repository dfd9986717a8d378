// Stand-in for the host platform's field control: its property, caption (a grid column header set at run time wins) and must-input state.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

public class FieldEdit extends Control {
    private Boolean mustInput;

    public FieldProp getProperty() {
        return (FieldProp) getView().getModel().getProperty(getKey());
    }

    public LocaleString getDisplayName() {
        String entry = getView().getModel().getEntryOf(getKey());
        if (entry != null) {
            Object header = ((EntryGrid) getView().getControl(entry)).getColumnProperty(getKey(), "header");
            if (header != null) {
                return (LocaleString) header;
            }
        }
        return getProperty().getDisplayName();
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Set at run time, else as the metadata says. */
    public boolean isMustInput() {
        return mustInput != null ? mustInput : getProperty().isMustInput();
    }
}
