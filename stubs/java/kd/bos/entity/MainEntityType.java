// Stand-in for the platform's main entity type: fields, entries and the form settings read from metadata JSON.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    private final JSONObject meta;
    private final String recordsKey;
    private final Map<String, String> controlTypes = new LinkedHashMap<>();

    public MainEntityType(String name, JSONObject meta, String recordsKey) {
        super(name);
        this.meta = meta;
        this.recordsKey = recordsKey;
    }

    /** Header fields and entry fields by key, entries included. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            all.put(p.getName(), p);
            if (p instanceof EntryProp) {
                for (IDataEntityProperty f : ((EntryProp) p).getItemType().getProperties()) {
                    all.putIfAbsent(f.getName(), f);
                }
            }
        }
        return all;
    }

    /** The entry that holds a field, or null for a header field. */
    public EntryProp getEntryOf(String field) {
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(field) != null) {
                return (EntryProp) p;
            }
        }
        return null;
    }

    public String getRecordsKey() {
        return recordsKey;
    }

    public String getKind() {
        return meta.getString("kind");
    }

    public String getAppId() {
        return meta.getString("app");
    }

    public String getListEntity() {
        return meta.getString("list");
    }

    public List<String> getPlugins() {
        return meta.containsKey("plugins") ? meta.getJSONArray("plugins").toJavaList(String.class) : new ArrayList<>();
    }

    public List<String> getFilters() {
        return meta.containsKey("filters") ? meta.getJSONArray("filters").toJavaList(String.class) : new ArrayList<>();
    }

    /** The kind of an operation ("save", "deleteentry", ...) and its settings, or null when not declared. */
    public JSONObject getOperation(String key) {
        Object op = meta.containsKey("operations") ? meta.getJSONObject("operations").get(key) : null;
        if (op instanceof String) {
            JSONObject spec = new JSONObject();
            spec.put("type", op);
            return spec;
        }
        return (JSONObject) op;
    }

    public Map<String, String> getControlTypes() {
        return controlTypes;
    }
}
