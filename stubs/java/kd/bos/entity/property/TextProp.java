// Stand-in for the platform's text field property: any value is kept as its text.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class TextProp extends FieldProp {

    public TextProp(String name) {
        super(name);
    }

    @Override
    public Object emptyValue(DynamicObject owner) {
        return "";
    }

    @Override
    public Object convert(DynamicObject owner, Object value) {
        if (value instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) value).toPlainString();
        }
        return value == null ? null : value.toString();
    }
}
