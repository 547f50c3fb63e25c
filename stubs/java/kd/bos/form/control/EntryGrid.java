// Stand-in for the platform's entry grid: selected rows, cell clicks and hyperlinks.
package kd.bos.form.control;

import kd.bos.form.FormView;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    public EntryGrid(FormView view, String key) {
        super(view, key);
    }

    public int[] getSelectRows() {
        return view.getSelectRows(getKey());
    }

    public void selectRows(int[] rows, int focusRow) {
        view.selectRows(getKey(), rows);
        view.getModel().setEntryCurrentRowIndex(getKey(), focusRow);
    }

    public void addCellClickListener(CellClickListener listener) {
        view.addListener(getKey(), "cell", listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        view.addListener(getKey(), "hyper", listener);
    }
}
