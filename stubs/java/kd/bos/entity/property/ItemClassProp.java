// Stand-in for the platform's item-class property: a basedata whose entity is named by another field of the row.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class ItemClassProp extends BasedataProp {

    private final String typeField;

    public ItemClassProp(String name, String typeField) {
        super(name, null);
        this.typeField = typeField;
    }

    @Override
    public String refEntity(DynamicObject owner) {
        return owner.getString(typeField);
    }
}
