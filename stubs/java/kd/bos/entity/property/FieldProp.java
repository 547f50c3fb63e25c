// Stand-in for the platform's field property base: name, caption, default value and value conversion.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class FieldProp implements IDataEntityProperty {

    private final String name;
    private LocaleString displayName;
    private Object defaultValue;

    protected FieldProp(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The value a field takes when it was never set. */
    public Object emptyValue(DynamicObject owner) {
        return null;
    }

    /** The value converted to the field's type. */
    public Object convert(DynamicObject owner, Object value) {
        return value;
    }

    /** A stored value as it is read (references turn into records). */
    public Object resolve(DynamicObject owner, Object stored) {
        return stored;
    }

    /** Writes the metadata defaults into a new object ("now": the current time, "@org": the current org). */
    public static void applyDefaults(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object def = ((FieldProp) p).getDefaultValue();
            if (def != null) {
                obj.set(p.getName(), "now".equals(def) ? new java.util.Date()
                        : "@org".equals(def) ? kd.bos.context.RequestContext.get().getOrgId() : def);
            }
        }
    }
}
