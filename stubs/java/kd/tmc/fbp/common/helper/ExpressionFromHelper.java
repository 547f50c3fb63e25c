// Stand-in for the treasury suite's shared expression helper (condition-editor return, field columns).
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ExpressionFromHelper {

    /**
     * Writes the condition editor's return to the row the fields are on (the current row of their
     * entry): the JSON to tagField and its readable text to descField. A blank return empties
     * both; the text is never left null.
     */
    public static void dealCallbackOfCloseForm(ClosedCallBackEvent evt, String descField, String tagField, AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        EntryProp entry = model.getDataEntityType().getEntryOf(descField);
        int row = entry == null ? -1 : model.getEntryCurrentRowIndex(entry.getName());
        String json = (String) evt.getReturnData();
        String desc;
        if (json == null) {
            desc = (String) getValue(model, descField, row);
            desc = desc == null ? "" : desc;
        } else if (StringUtils.isBlank(json)) {
            desc = "";
            setValue(model, tagField, "", row);
        } else {
            setValue(model, tagField, json, row);
            String text = SerializationUtils.fromJsonString(json, CRCondition.class).getExprTran();
            desc = text == null ? "" : text.trim();
        }
        setValue(model, descField, desc, row);
    }

    private static Object getValue(IDataModel model, String field, int row) {
        return row < 0 ? model.getValue(field) : model.getValue(field, row);
    }

    private static void setValue(IDataModel model, String field, Object value, int row) {
        if (row < 0) {
            model.setValue(field, value);
        } else {
            model.setValue(field, value, row);
        }
    }

    /**
     * Field key -> display name of the entity's fields, without hideFields: entry fields when
     * readEntry, header fields when readHeader (entries themselves are never listed).
     */
    public static Map<String, LocaleString> getFieldColumn(String entityNumber, boolean readEntry, boolean readHeader, String[] hideFields) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<String> hidden = Arrays.asList(hideFields);
        Map<String, LocaleString> columns = new LinkedHashMap<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                if (readEntry) {
                    for (IDataEntityProperty field : ((EntryProp) prop).getItemType().getProperties()) {
                        if (!hidden.contains(field.getName())) {
                            columns.put(field.getName(), field.getDisplayName());
                        }
                    }
                }
            } else if (readHeader && !hidden.contains(prop.getName())) {
                columns.put(prop.getName(), prop.getDisplayName());
            }
        }
        return columns;
    }
}
