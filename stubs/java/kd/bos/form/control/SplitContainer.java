// Stand-in for the platform's split container.
package kd.bos.form.control;

import kd.bos.form.FormView;

public class SplitContainer extends Control {

    public SplitContainer(FormView view, String key) {
        super(view, key);
    }

    /**
     * Only records the flag in the view's state map under key.direction.hidden, whereas the
     * platform's split container hides or shows the panel on the client.
     */
    public void hidePanel(SplitDirection direction, boolean hide) {
        view.getState().put(getKey() + "." + direction + ".hidden", String.valueOf(hide));
    }
}
