// Stand-in for the platform's metadata cache: builds entity types from metadata/<name>.json on the class path.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;

/**
 * Builds a type on first request and caches it by name. An "extends" entry loads the base
 * metadata, drops its plugins, lets the entity's own top-level keys replace the base's, and reuses
 * the base's records key. Every type gets a long id, and field type words map to property classes,
 * with unknown words becoming text. An entry gets its own row type with id and seq. Each field's
 * control type is recorded as its "control" entry, or else its type word.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = CACHE.get(name);
        if (type == null) {
            JSONObject meta = read(name);
            if (meta == null) {
                throw new IllegalArgumentException("No metadata for entity " + name);
            }
            type = build(name, meta);
            CACHE.put(name, type);
        }
        return type;
    }

    public static boolean exists(String name) {
        return name != null && (CACHE.containsKey(name) || EntityMetadataCache.class.getClassLoader().getResource(path(name)) != null);
    }

    private static String path(String name) {
        return "metadata/" + name + ".json";
    }

    private static JSONObject read(String name) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path(name))) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField, Feature.AllowComment);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MainEntityType build(String name, JSONObject meta) {
        String base = meta.getString("extends");
        if (base != null) {
            JSONObject merged = read(base);
            merged.remove("plugins");
            merged.putAll(meta);
            meta = merged;
        }
        String records = base == null ? name : getDataEntityType(base).getRecordsKey();
        MainEntityType type = "bill".equals(meta.getString("kind"))
                ? new BillEntityType(name, meta, records) : new MainEntityType(name, meta, records);
        type.addProperty(new LongProp("id"));
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                type.addProperty(field(type, key, fields.get(key)));
            }
        }
        JSONObject controls = meta.getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                Object spec = controls.get(key);
                type.getControlTypes().put(key, spec instanceof String ? (String) spec : ((JSONObject) spec).getString("type"));
            }
        }
        return type;
    }

    private static FieldProp field(MainEntityType owner, String key, Object spec) {
        JSONObject obj = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String kind = spec instanceof String ? (String) spec : obj.getString("type");
        FieldProp prop;
        switch (kind) {
            case "boolean": prop = new BooleanProp(key); break;
            case "date": prop = new DateProp(key); break;
            case "integer": prop = new IntegerProp(key); break;
            case "bigint": prop = new LongProp(key); break;
            case "decimal": prop = new DecimalProp(key); break;
            case "amount": prop = new AmountProp(key); break;
            case "combo": prop = new ComboProp(key); break;
            case "mulcombo": prop = new MulComboProp(key); break;
            case "basedata": prop = new BasedataProp(key, obj.getString("entity")); break;
            case "user": prop = new BasedataProp(key, "bos_user"); break;
            case "mulbasedata": prop = new MulBasedataProp(key, obj.getString("entity")); break;
            case "itemclass": prop = new ItemClassProp(key, obj.getString("typefield")); break;
            case "entry":
                DynamicObjectType rowType = new DynamicObjectType(key);
                rowType.addProperty(new LongProp("id"));
                rowType.addProperty(new IntegerProp("seq"));
                JSONObject rowFields = obj.getJSONObject("fields");
                for (String rowKey : rowFields.keySet()) {
                    rowType.addProperty(field(owner, rowKey, rowFields.get(rowKey)));
                }
                EntryProp entry = new EntryProp(key, rowType);
                entry.setRows(obj.getIntValue("rows"));
                prop = entry;
                break;
            default: prop = new TextProp(key);
        }
        if (prop instanceof ComboProp && obj.containsKey("items")) {
            JSONObject items = obj.getJSONObject("items");
            for (String value : items.keySet()) {
                ((ComboProp) prop).getComboItems().add(new ValueMapItem(null, value, new LocaleString(items.getString(value))));
            }
        }
        if (obj.containsKey("name")) {
            prop.setDisplayName(new LocaleString(obj.getString("name")));
        }
        prop.setDefaultValue(obj.get("default"));
        owner.getControlTypes().put(key, obj.getString("control") != null ? obj.getString("control") : kind);
        return prop;
    }
}
