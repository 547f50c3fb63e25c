// Stand-in for the platform's multi-basedata property: rows whose fbasedataid holds the record.
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;

public class MulBasedataProp extends FieldProp {

    private final String baseEntityId;
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
        itemType = new DynamicObjectType(name);
        itemType.addProperty(new LongProp("id"));
        itemType.addProperty(new BasedataProp("fbasedataid", baseEntityId));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Object emptyValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }

    /** Rows, records or ids (a collection, an array or one value) become rows of this field. */
    @Override
    public Object convert(DynamicObject owner, Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, owner);
        Collection<?> items = value == null ? java.util.Collections.emptyList()
                : value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : java.util.List.of(value);
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                item = ((DynamicObject) item).get("fbasedataid");
            }
            DynamicObject row = new DynamicObject(itemType);
            row.set("fbasedataid", item);
            if (row.get("fbasedataid") != null) {
                rows.add(row);
            }
        }
        return rows;
    }
}
