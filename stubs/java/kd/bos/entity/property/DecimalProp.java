// Stand-in for the platform's decimal property.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class DecimalProp extends FieldProp {

    public DecimalProp(String name) {
        super(name);
    }

    @Override
    public Object emptyValue(DynamicObject owner) {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(DynamicObject owner, Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
    }
}
