// Stand-in for the platform's card entry: an entry shown as cards, with per-row display properties.
package kd.bos.form.cardentry;

import java.util.Map;

import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    public CardEntry(FormView view, String key) {
        super(view, key);
    }

    public void setCustomProperties(String entryKey, int rowIndex, Map<String, Object> props) {
        view.getState().put(entryKey + "[" + rowIndex + "].style", String.valueOf(props));
    }
}
