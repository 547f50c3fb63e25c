// Stand-in for the platform's MulBasedata editor (a basedata editor).
package kd.bos.form.field;

import kd.bos.form.FormView;

public class MulBasedataEdit extends BasedataEdit {

    public MulBasedataEdit(FormView view, String key) {
        super(view, key);
    }
}
