/*
 * Stand-in for the platform: a data row of an entity type. Values are read and written by
 * property name; a dotted path such as "employee.id" or "person.name" walks through referenced
 * rows. A reference saved in the in-memory store is kept as an id and read back by loading the
 * referenced row from the store.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.InMemoryStore;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return getValue(name);
        }
        Object head = getValue(name.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, property(name).convert(value));
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || "".equals(value) ? 0L : Long.parseLong(value.toString());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(DynamicProperty.toBoolean(get(name)));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /**
     * Raw value as held, without loading references: used by the in-memory store.
     */
    public Object getRaw(String name) {
        return values.get(name);
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return property;
    }

    private Object getValue(String name) {
        DynamicProperty property = property(name);
        Object value = values.get(name);
        if (value == null) {
            Object empty = property.emptyValue();
            if (empty instanceof DynamicObjectCollection) {
                values.put(name, empty);
            }
            return empty;
        }
        if (property.getRefEntity() != null && value instanceof Number) {
            long id = ((Number) value).longValue();
            if (id == 0L) {
                return null;
            }
            DynamicObject ref = InMemoryStore.find(property.getRefEntity(), id);
            if (ref == null) {
                ref = new DynamicObject(EntityMetadataCache.getDataEntityType(property.getRefEntity()));
                ref.set("id", id);
            }
            return ref;
        }
        return value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
