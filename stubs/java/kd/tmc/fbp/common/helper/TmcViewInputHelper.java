// Stand-in for the treasury suite's shared view-input helper (quiet writes, F7 filters, must-input checks, entry fills).
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcViewInputHelper {

    /** Sets the field without change events and refreshes it on the view. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String field, Object value) {
        setValWithoutDataChanged(model, field, value);
        view.updateView(field);
    }

    /** Sets the field without change events. */
    public static void setValWithoutDataChanged(IDataModel model, String field, Object value) {
        model.beginInit();
        model.setValue(field, value);
        model.endInit();
    }

    /** Each time the field's picker opens, adds the filter the function returns. */
    public static void addF7Filter(IFormView view, String fieldKey, Function<BeforeF7SelectEvent, QFilter> filter) {
        BasedataEdit edit = view.getControl(fieldKey);
        edit.addBeforeF7SelectListener(evt -> evt.addCustomQFilter(filter.apply(evt)));
    }

    /**
     * Whether every field has a value (an entry field on its entry's current row); otherwise a tip
     * names the empty ones. The flag is not settled by the callers and is not used.
     */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean flag, String... fields) {
        MainEntityType type = model.getDataEntityType();
        List<String> empty = new ArrayList<>();
        for (String field : fields) {
            EntryProp entry = type.getEntryOf(field);
            Object value = entry == null ? model.getValue(field)
                    : model.getValue(field, model.getEntryCurrentRowIndex(entry.getName()));
            if (EmptyUtil.isEmpty(value)) {
                empty.add(type.getAllFields().get(field).getDisplayName().toString());
            }
        }
        if (!empty.isEmpty()) {
            view.showTipNotification("请先填写：" + String.join("、", empty));
        }
        return empty.isEmpty();
    }

    /** Replaces the rows of the entry with one row per map (keys are field names; id keeps the row pk, seq follows the position). */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows) {
        model.deleteEntryData(entryKey);
        for (Map<String, Object> values : rows) {
            int row = model.createNewEntryRow(entryKey);
            model.beginInit();
            for (Map.Entry<String, Object> value : values.entrySet()) {
                if ("id".equals(value.getKey())) {
                    model.getEntryRowEntity(entryKey, row).set("id", value.getValue());
                } else if (!"seq".equals(value.getKey())) {
                    model.setValue(value.getKey(), value.getValue(), row);
                }
            }
            model.endInit();
        }
    }
}
