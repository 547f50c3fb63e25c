// Stand-in for the platform's basedata property: an id or number set on it reads back as the record.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.Store;

public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The entity the value of this field on that object refers to. */
    public String refEntity(DynamicObject owner) {
        return baseEntityId;
    }

    @Override
    public Object convert(DynamicObject owner, Object value) {
        return resolve(owner, value);
    }

    @Override
    public Object resolve(DynamicObject owner, Object stored) {
        if (stored == null || stored instanceof DynamicObject) {
            return stored;
        }
        String entity = refEntity(owner);
        return entity == null || entity.isEmpty() ? null : Store.resolve(entity, stored);
    }
}
