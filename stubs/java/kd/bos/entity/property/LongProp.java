// Stand-in for the platform's long integer property (primary keys and other ids).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class LongProp extends FieldProp {

    public LongProp(String name) {
        super(name);
    }

    @Override
    public Object emptyValue(DynamicObject owner) {
        return 0L;
    }

    @Override
    public Object convert(DynamicObject owner, Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return convert(owner, ((DynamicObject) value).getPkValue());
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }
}
