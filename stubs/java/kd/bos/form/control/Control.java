// Stand-in for the platform's control: a key on a form; its listeners and state live in the form's view.
package kd.bos.form.control;

import kd.bos.form.FormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    protected final FormView view;
    private final String key;

    public Control(FormView view, String key) {
        this.view = view;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        view.addListener(key, "click", listener);
    }
}
