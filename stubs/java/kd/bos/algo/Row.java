// Stand-in for the platform's data-set row: column values by lower-case name.
package kd.bos.algo;

import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Long getLong(String column) {
        Object v = values.get(column.toLowerCase());
        return v == null ? null : ((Number) v).longValue();
    }
}
