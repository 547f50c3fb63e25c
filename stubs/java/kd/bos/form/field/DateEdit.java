// Stand-in for the platform's Date field editor.
package kd.bos.form.field;

import kd.bos.form.FormView;

public class DateEdit extends FieldEdit {

    public DateEdit(FormView view, String key) {
        super(view, key);
    }
}
