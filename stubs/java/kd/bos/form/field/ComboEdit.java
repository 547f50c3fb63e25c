// Stand-in for the platform's combo editor: the items the user sees.
package kd.bos.form.field;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormView;

public class ComboEdit extends FieldEdit {

    public ComboEdit(FormView view, String key) {
        super(view, key);
    }

    public void setComboItems(List<ComboItem> items) {
        view.setComboItems(getKey(), items);
    }

    public IDataEntityProperty getProperty() {
        return view.getModel().getProperty(getKey());
    }
}
