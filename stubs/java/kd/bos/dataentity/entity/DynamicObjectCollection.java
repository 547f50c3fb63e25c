// Stand-in for the platform's row collection: a list of rows that knows its row type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.property.FieldProp;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType type;
    private final transient DynamicObject parent;

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    /** Appends a new row of the collection's type with its default values. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        FieldProp.applyDefaults(row);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        boolean added = super.add(row);
        renumber();
        return added;
    }

    @Override
    public void add(int index, DynamicObject row) {
        super.add(index, row);
        renumber();
    }

    @Override
    public boolean addAll(java.util.Collection<? extends DynamicObject> rows) {
        boolean added = super.addAll(rows);
        renumber();
        return added;
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        renumber();
        return row;
    }

    @Override
    public boolean removeIf(java.util.function.Predicate<? super DynamicObject> filter) {
        boolean removed = super.removeIf(filter);
        renumber();
        return removed;
    }

    /** Keeps seq equal to the row position, as entries show it. */
    private void renumber() {
        if (type.getProperty("seq") == null) {
            return;
        }
        for (int i = 0; i < size(); i++) {
            get(i).setRawValue("seq", i + 1);
        }
    }
}
