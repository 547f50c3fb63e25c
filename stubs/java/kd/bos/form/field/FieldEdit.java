// Stand-in for the platform's field editor: a control bound to a field.
package kd.bos.form.field;

import kd.bos.form.FormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public FieldEdit(FormView view, String key) {
        super(view, key);
    }

    public void setMustInput(boolean mustInput) {
        view.setMustInput(getKey(), mustInput);
    }
}
