// Stand-in for the host platform's control: a key on a view.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    /** Called by the view that creates the control. */
    public void bind(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }
}
