// Stand-in for the platform's integer property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class IntegerProp extends FieldProp {

    public IntegerProp(String name) {
        super(name);
    }

    @Override
    public Object emptyValue(DynamicObject owner) {
        return 0;
    }

    @Override
    public Object convert(DynamicObject owner, Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
    }
}
