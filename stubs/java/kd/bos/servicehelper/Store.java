// Stand-in for the platform's database: an in-memory store of records by entity, loaded from a JSON data file.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, LinkedHashMap<Long, DynamicObject>> DATA = new HashMap<>();
    private static long nextId = 1_000_000L;

    private Store() {
    }

    public static synchronized void clear() {
        DATA.clear();
    }

    public static synchronized long newId() {
        return ++nextId;
    }

    private static LinkedHashMap<Long, DynamicObject> bucket(String entity) {
        return DATA.computeIfAbsent(EntityMetadataCache.getDataEntityType(entity).getRecordsKey(), k -> new LinkedHashMap<>());
    }

    /** Loads a data file: {"@context": {"user": 1, "org": 101}, "entity": [records], ...}. */
    public static synchronized void load(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : data.keySet()) {
            if ("@context".equals(entity)) {
                JSONObject ctx = data.getJSONObject(entity);
                RequestContext.get().setUserId(ctx.getLongValue("user"));
                RequestContext.get().setOrgId(ctx.getLongValue("org"));
                continue;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            for (Object rec : data.getJSONArray(entity)) {
                DynamicObject obj = fromJson(type, (JSONObject) rec);
                nextId = Math.max(nextId, obj.getLong("id"));
                save(obj);
            }
        }
    }

    /** A record of the data file; a field it doesn't give takes its metadata default. */
    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        FieldProp.applyDefaults(obj);
        for (String key : json.keySet()) {
            IDataEntityProperty prop = type.getProperty(key);
            Object value = json.get(key);
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object row : (JSONArray) value) {
                    rows.add(fromJson(((EntryProp) prop).getItemType(), (JSONObject) row));
                }
            } else if (prop instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object id : (JSONArray) value) {
                    DynamicObject row = new DynamicObject(((MulBasedataProp) prop).getItemType());
                    row.setRawValue("fbasedataid", id);
                    rows.add(row);
                }
            } else if (prop instanceof BasedataProp) {
                obj.setRawValue(key, value);
            } else if (prop == null) {
                throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + key);
            } else {
                obj.set(key, value);
            }
        }
        return obj;
    }

    /** Copies of the records of an entity that pass every filter, in store order. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject rec : bucket(entity).values()) {
            DynamicObject copy = rec.copyAs(type);
            if (QFilter.matchAll(copy, filters)) {
                found.add(copy);
            }
        }
        return found;
    }

    /** The record of an entity with that id, or else that number; null when there is none. */
    public static synchronized DynamicObject resolve(String entity, Object idOrNumber) {
        String text = idOrNumber.toString().trim();
        if (text.isEmpty() || "0".equals(text)) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (text.matches("-?\\d+")) {
            DynamicObject rec = bucket(entity).get(Long.parseLong(text));
            if (rec != null) {
                return rec.copyAs(type);
            }
        }
        if (type.getProperty("number") != null) {
            for (DynamicObject rec : bucket(entity).values()) {
                if (text.equals(rec.getRawValue("number"))) {
                    return rec.copyAs(type);
                }
            }
        }
        return null;
    }

    /** Writes a record (new ids for a new record and new entry rows) and returns it. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDynamicObjectType();
        assignIds(obj);
        MainEntityType root = EntityMetadataCache.getDataEntityType(type.getRecordsKey());
        bucket(type.getName()).put(obj.getLong("id"), obj.copyAs(root));
        return obj;
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", newId());
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp && obj.hasValue(p.getName())) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized void delete(String entity, Object pk) {
        bucket(entity).remove(Long.parseLong(pk.toString()));
    }

    /** Flat rows named by the selected fields (alias after a space); one row per entry row when a field is in an entry. */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> recs = find(entity, filters);
        // Whole records are ordered before they are flattened, and an entry field only reorders
        // the rows inside each record, whereas the platform's query orders the flat result rows
        // across records.
        order(recs, orderBy);
        String[] fields = selectFields.split(",");
        String entry = null;
        for (String f : fields) {
            String head = f.trim().split("[. ]")[0];
            if (type.getProperty(head) instanceof EntryProp) {
                entry = head;
                break;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject rec : recs) {
            List<DynamicObject> sources = new ArrayList<>();
            if (entry == null) {
                sources.add(rec);
            } else {
                sources.addAll(rec.getDynamicObjectCollection(entry));
            }
            for (DynamicObject source : sources) {
                DynamicObject row = new DynamicObject(rowType);
                for (String f : fields) {
                    String[] parts = f.trim().split("\\s+");
                    String path = parts[0];
                    Object value = entry != null && path.startsWith(entry + ".")
                            ? source.get(path.substring(entry.length() + 1)) : rec.get(path);
                    if (value instanceof DynamicObjectCollection) {
                        DynamicObjectCollection c = (DynamicObjectCollection) value;
                        value = c.isEmpty() ? null : c.get(0).get("fbasedataid");
                    }
                    row.set(parts[parts.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Orders records by "field [asc|desc], ..."; a field inside an entry orders that entry's rows. */
    @SuppressWarnings("unchecked")
    public static void order(List<DynamicObject> recs, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            int dot = p[0].indexOf('.');
            Comparator<DynamicObject> cmp;
            if (dot > 0 && !recs.isEmpty() && recs.get(0).getDynamicObjectType().getProperty(p[0].substring(0, dot)) instanceof EntryProp) {
                String rowField = p[0].substring(dot + 1);
                cmp = Comparator.comparing(r -> (Comparable<Object>) r.get(rowField), Comparator.nullsFirst(Comparator.naturalOrder()));
                for (DynamicObject rec : recs) {
                    rec.getDynamicObjectCollection(p[0].substring(0, dot)).sort(desc ? cmp.reversed() : cmp);
                }
                continue;
            }
            cmp = Comparator.comparing(r -> (Comparable<Object>) r.get(p[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
            recs.sort(desc ? cmp.reversed() : cmp);
        }
    }

    /** A new record of an entity with its default values. */
    public static DynamicObject newObject(String entity) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        FieldProp.applyDefaults(obj);
        return obj;
    }
}
