// Stand-in for the platform's entry property: a collection of rows of its own type.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;

public class EntryProp extends FieldProp {

    private final DynamicObjectType itemType;
    private int rows;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    /** The blank rows a new form starts with. */
    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    @Override
    public Object emptyValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }

    /** Rows of any type become rows of this entry, copied by field name. */
    @Override
    public Object convert(DynamicObject owner, Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, owner);
        if (value instanceof Iterable) {
            for (Object row : (Iterable<?>) value) {
                rows.add(((DynamicObject) row).copyAs(itemType));
            }
        }
        return rows;
    }
}
