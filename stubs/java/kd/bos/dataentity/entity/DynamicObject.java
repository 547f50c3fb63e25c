// Stand-in for the platform's dynamic data object: values by property name, dotted paths, lazy references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Keeps all values in one map keyed by lower-cased name and checks names against its type. Reading
 * a declared field goes through that field's property, which supplies an empty value when nothing
 * is stored and may replace a stored value with a resolved one, which is then kept.
 */
public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name.toLowerCase());
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        // a flat query row keeps "a.b" as one name
        if (dot > 0 && !values.containsKey(name.toLowerCase())) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                head = ((DynamicObjectCollection) head).get(0);
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        String key = name.toLowerCase();
        IDataEntityProperty prop = type.getProperty(name);
        if (prop == null) {
            if (values.containsKey(key) || type.isOpen()) {
                return values.get(key);
            }
            if (key.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
                Object ref = get(name.substring(0, name.length() - 3));
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : 0L;
            }
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        FieldProp field = (FieldProp) prop;
        if (!values.containsKey(key)) {
            Object empty = field.emptyValue(this);
            if (empty instanceof DynamicObjectCollection) {
                values.put(key, empty);
            }
            return empty;
        }
        Object value = values.get(key);
        Object resolved = field.resolve(this, value);
        if (resolved != value) {
            values.put(key, resolved);
        }
        return resolved;
    }

    public void set(String name, Object value) {
        IDataEntityProperty prop = type.getProperty(name);
        if (prop == null && !type.isOpen()) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        String key = name.toLowerCase();
        // Entry and multi-value fields keep their existing collection object: the new rows are
        // converted and copied into it, so other holders of that collection see the change.
        if (prop instanceof EntryProp || prop instanceof MulBasedataProp) {
            DynamicObjectCollection current = getDynamicObjectCollection(name);
            if (value == current) {
                return;
            }
            DynamicObjectCollection converted = (DynamicObjectCollection) ((FieldProp) prop).convert(this, value);
            current.clear();
            current.addAll(converted);
            return;
        }
        values.put(key, prop == null ? value : ((FieldProp) prop).convert(this, value));
    }

    /** Takes over all values of another object, so this object shows that data. */
    public void assign(DynamicObject other) {
        values.clear();
        values.putAll(other.values);
    }

    /** The stored value as it is, without resolving references (for the store). */
    public Object getRawValue(String name) {
        return values.get(name.toLowerCase());
    }

    public void setRawValue(String name, Object value) {
        values.put(name.toLowerCase(), value);
    }

    public boolean hasValue(String name) {
        return values.containsKey(name.toLowerCase());
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** A copy typed by the given type; references are kept as ids, entries and multi values copied. */
    public DynamicObject copyAs(DynamicObjectType target) {
        DynamicObject copy = new DynamicObject(target);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            IDataEntityProperty prop = target.getProperty(e.getKey());
            if (prop == null && !target.isOpen()) {
                continue;
            }
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectType rowType = prop instanceof EntryProp ? ((EntryProp) prop).getItemType()
                        : ((DynamicObjectCollection) value).getDynamicObjectType();
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType, copy);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copyAs(rowType));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            copy.values.put(e.getKey(), value);
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
