// Stand-in for the platform's query filter: evaluated in memory over records, dotted paths and entries included.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Keeps a property path, an operator and a value with and/or joined filters, and this stub tests
 * them in memory against records and writes them as its own JSON text; the platform's filter
 * instead becomes a condition of a database query, so the loose type coercion and null handling
 * here may not agree with it.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the record passes this filter and the filters joined to it, read from left to right. */
    public boolean match(DynamicObject obj) {
        boolean result = matchSelf(obj);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).match(obj);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean matchAll(DynamicObject obj, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.match(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matchSelf(DynamicObject obj) {
        List<Object> leaves = new ArrayList<>();
        collect(obj, property, leaves);
        if (leaves.isEmpty()) {
            leaves.add(null);
        }
        for (Object leaf : leaves) {
            if (test(norm(leaf))) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object node, String path, List<Object> out) {
        if (node instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) node) {
                collect(row, path, out);
            }
            return;
        }
        if (!(node instanceof DynamicObject)) {
            return;
        }
        DynamicObject obj = (DynamicObject) node;
        int dot = path.indexOf('.');
        if (dot < 0 || obj.getDynamicObjectType().isOpen()) {
            Object v = obj.get(path);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    out.add(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row);
                }
            } else {
                out.add(v);
            }
            return;
        }
        collect(obj.get(path.substring(0, dot)), path.substring(dot + 1), out);
    }

    private boolean test(Object leaf) {
        boolean isNull = leaf == null || "".equals(leaf);
        switch (cp) {
            case "is null":
                return isNull;
            case "is not null":
                return !isNull;
            case "=":
                return value == null ? isNull : leaf != null && compare(leaf, norm(value)) == 0;
            case "!=":
            case "<>":
                return value == null ? !isNull : leaf != null && compare(leaf, norm(value)) != 0;
            case ">":
                return leaf != null && compare(leaf, norm(value)) > 0;
            case ">=":
                return leaf != null && compare(leaf, norm(value)) >= 0;
            case "<":
                return leaf != null && compare(leaf, norm(value)) < 0;
            case "<=":
                return leaf != null && compare(leaf, norm(value)) <= 0;
            case "in":
                return leaf != null && in(leaf);
            case "not in":
                return leaf != null && !in(leaf);
            case "like":
                return leaf != null && Pattern.compile(Pattern.quote(String.valueOf(value))
                        .replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.DOTALL).matcher(leaf.toString()).matches();
            default:
                throw new IllegalArgumentException("Unsupported compare type " + cp);
        }
    }

    private boolean in(Object leaf) {
        for (Object v : values(value)) {
            if (compare(leaf, norm(v)) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return value == null ? List.of() : List.of(value);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    /** Compares loosely: numbers with numeric text, booleans with "1"/"0", dates with milliseconds. */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(millis(a), millis(b));
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static long millis(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return ((Date) new kd.bos.entity.property.DateProp("").convert(null, v)).getTime();
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", value instanceof Date ? ((Date) value).getTime() : value);
        JSONArray list = new JSONArray();
        for (Object[] nest : nests) {
            list.add(new Object[]{nest[0], ((QFilter) nest[1]).toJson()});
        }
        json.put("n", list);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("p"), json.getString("cp"), json.get("v"));
        for (Object item : json.getJSONArray("n")) {
            JSONArray nest = (JSONArray) item;
            filter.nests.add(new Object[]{nest.getString(0), fromJson(nest.getJSONObject(1))});
        }
        return filter;
    }

    @Override
    public String toString() {
        return toSerializedString();
    }
}
