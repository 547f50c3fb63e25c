// Stand-in for the platform's amount property (kept apart from DecimalProp, as the callers test them apart).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class AmountProp extends FieldProp {

    private final DecimalProp decimal;

    public AmountProp(String name) {
        super(name);
        decimal = new DecimalProp(name);
    }

    @Override
    public Object emptyValue(DynamicObject owner) {
        return decimal.emptyValue(owner);
    }

    @Override
    public Object convert(DynamicObject owner, Object value) {
        return decimal.convert(owner, value);
    }
}
