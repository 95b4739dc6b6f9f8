/*
 * Stand-in for the platform: the database. One table per entity number, held in memory for the
 * life of the process. Rows are stored as copies with references reduced to ids; reads hand out
 * copies, so a caller's change reaches the store only through save or update.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class InMemoryStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();

    private static final AtomicLong IDS = new AtomicLong(100000L);

    public static synchronized long newId() {
        return IDS.incrementAndGet();
    }

    /**
     * Inserts the row, or replaces the stored row of the same id. A row or entry row without id
     * gets a new one, set on the caller's object too.
     */
    public static synchronized long save(String entity, DynamicObject dy) {
        DynamicObject stored = copy(dy, EntityMetadataCache.getDataEntityType(entity), true);
        dy.set("id", stored.getRaw("id"));
        table(entity).put((Long) stored.getRaw("id"), stored);
        return (Long) stored.getRaw("id");
    }

    /**
     * Writes only the properties of the given row's type into the stored row of its id; a row
     * not in the store is skipped.
     */
    public static synchronized void update(String entity, DynamicObject partial) {
        DynamicObject stored = table(entity).get(partial.getLong("id"));
        if (stored == null) {
            return;
        }
        DynamicObject values = copy(partial, partial.getDynamicObjectType(), true);
        for (DynamicProperty property : properties(partial.getDynamicObjectType())) {
            if (stored.getDynamicObjectType().getProperty(property.getName()) != null) {
                stored.set(property.getName(), values.getRaw(property.getName()));
            }
        }
    }

    public static synchronized DynamicObject find(String entity, long id) {
        DynamicObject stored = table(entity).get(id);
        return stored == null ? null : copy(stored, stored.getDynamicObjectType(), false);
    }

    public static synchronized List<DynamicObject> list(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            rows.add(copy(stored, stored.getDynamicObjectType(), false));
        }
        return rows;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, key -> new LinkedHashMap<>());
    }

    private static List<DynamicProperty> properties(DynamicObjectType type) {
        List<DynamicProperty> properties = new ArrayList<>();
        type.getProperties().forEach(property -> properties.add((DynamicProperty) property));
        return properties;
    }

    private static DynamicObject copy(DynamicObject source, DynamicObjectType type, boolean assignIds) {
        DynamicObject target = new DynamicObject(type);
        for (DynamicProperty property : properties(type)) {
            if (source.getDynamicObjectType().getProperty(property.getName()) == null) {
                continue;
            }
            Object value = source.getRaw(property.getName());
            if (value instanceof DynamicObject && property.getRefEntity() != null) {
                value = ((DynamicObject) value).getLong("id");
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(property.getEntryType(), null);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (assignIds && row.getLong("id") == 0L) {
                        row.set("id", newId());
                    }
                    rows.add(copy(row, property.getEntryType(), assignIds));
                }
                value = rows;
            }
            target.set(property.getName(), value);
        }
        if (assignIds && target.getLong("id") == 0L) {
            target.set("id", newId());
        }
        return target;
    }
}
