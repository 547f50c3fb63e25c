// Stand-in for the platform's check box property: "1"/"true" and non-zero numbers read as true.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BooleanProp extends FieldProp {

    public BooleanProp(String name) {
        super(name);
    }

    @Override
    public Object emptyValue(DynamicObject owner) {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(DynamicObject owner, Object value) {
        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }
}
