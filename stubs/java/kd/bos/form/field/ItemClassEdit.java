// Stand-in for the platform's ItemClass editor (a basedata editor).
package kd.bos.form.field;

import kd.bos.form.FormView;

public class ItemClassEdit extends BasedataEdit {

    public ItemClassEdit(FormView view, String key) {
        super(view, key);
    }
}
