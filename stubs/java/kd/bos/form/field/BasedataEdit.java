// Stand-in for the platform's basedata editor: the picker's listeners.
package kd.bos.form.field;

import kd.bos.form.FormView;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    public BasedataEdit(FormView view, String key) {
        super(view, key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        view.addListener(getKey(), "beforeF7", listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        view.addListener(getKey(), "afterF7", listener);
    }

    /** Opens the picker, as a click on the field does. */
    public void click() {
        view.showPicker(getKey(), -1);
    }
}
