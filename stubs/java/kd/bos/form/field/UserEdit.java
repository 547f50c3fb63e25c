// Stand-in for the platform's User editor (a basedata editor).
package kd.bos.form.field;

import kd.bos.form.FormView;

public class UserEdit extends BasedataEdit {

    public UserEdit(FormView view, String key) {
        super(view, key);
    }
}
