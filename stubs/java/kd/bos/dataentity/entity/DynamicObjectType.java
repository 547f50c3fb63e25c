// Stand-in for the platform's entity type: a named set of properties found without regard to case.
package kd.bos.dataentity.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.put(property.getName().toLowerCase(), property);
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name.toLowerCase());
    }

    public Collection<IDataEntityProperty> getProperties() {
        return properties.values();
    }

    /** A type without declared properties holds flat query rows: any name is accepted. */
    public boolean isOpen() {
        return properties.isEmpty();
    }
}
