/*
 * Stand-in for the platform: data access to one entity, over the in-memory store. Filters are
 * really applied; the select list is not, every row comes back whole.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return find(filters).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName), null);
        rows.addAll(find(filters));
        return rows;
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        List<DynamicObject> rows = find(filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters);
    }

    public Object[] save(DynamicObject[] dys) {
        return Arrays.stream(dys).map(dy -> InMemoryStore.save(entityName, dy)).toArray();
    }

    public Object[] save(DynamicObjectCollection dys) {
        return save(dys.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject dy) {
        return InMemoryStore.save(entityName, dy);
    }

    public void update(DynamicObject[] dys) {
        Arrays.stream(dys).forEach(dy -> InMemoryStore.update(entityName, dy));
    }

    /**
     * Finds matching rows by scanning every stored row of the entity in memory, where the platform
     * queries the database.
     */
    private List<DynamicObject> find(QFilter[] filters) {
        return InMemoryStore.list(entityName).stream()
            .filter(dy -> filters == null || Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(dy)))
            .collect(Collectors.toList());
    }
}
