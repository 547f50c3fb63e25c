// Stand-in for the platform's list control: the records of the form's list entity that pass its filters.
package kd.bos.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;

public class BillList extends Control {

    public BillList(FormView view, String key) {
        super(view, key);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        view.addListener(getKey(), "setFilter", listener);
    }

    public void refreshData() {
        view.getState().merge(getKey() + ".refreshes", "1", (a, b) -> String.valueOf(Integer.parseInt(a) + 1));
    }

    public List<DynamicObject> getRows() {
        return view.listRows(getKey());
    }
}
