// Stand-in for the platform's image control.
package kd.bos.form.control;

import kd.bos.form.FormView;

public class Image extends Control {

    public Image(FormView view, String key) {
        super(view, key);
    }

    public void setUrl(String url) {
        view.getState().put(getKey() + ".url", url);
    }
}
