// Stand-in for the platform's Text field editor.
package kd.bos.form.field;

import kd.bos.form.FormView;

public class TextEdit extends FieldEdit {

    public TextEdit(FormView view, String key) {
        super(view, key);
    }
}
