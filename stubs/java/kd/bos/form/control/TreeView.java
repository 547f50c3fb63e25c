// Stand-in for the platform's tree control.
package kd.bos.form.control;

import kd.bos.form.FormView;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {

    public TreeView(FormView view, String key) {
        super(view, key);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        view.addListener(getKey(), "tree", listener);
    }
}
