/*
 * Data of one generic person save: who calls, the history rows per entity, and the related
 * updates the save rules register per entity.
 */
package kd.hrmp.hrpi.common.generic.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PersonGenericSaveEntity {

    private final String caller;

    /**
     * 实体编码 -> 历史数据
     */
    private final Map<String, DynamicObjectCollection> hisDyns = new HashMap<>(16);

    /**
     * 实体编码 -> 关联更新数据
     */
    private final Map<String, List<PersonGenericRelateDataEntity>> relateDataEntities = new HashMap<>(16);

    public PersonGenericSaveEntity(String caller) {
        this.caller = caller;
    }

    public String getCaller() {
        return caller;
    }

    /**
     * @return the history rows of the entity, or null when none were put
     */
    public DynamicObjectCollection getHisDyns(String entityNumber) {
        return hisDyns.get(entityNumber);
    }

    public void putHisDyns(String entityNumber, DynamicObjectCollection dyns) {
        hisDyns.put(entityNumber, dyns);
    }

    public void addRelateDataEntity(String entityNumber, PersonGenericRelateDataEntity relateDataEntity) {
        relateDataEntities.computeIfAbsent(entityNumber, key -> new ArrayList<>()).add(relateDataEntity);
    }

    /**
     * @return registering entity number -> related updates, in the order added
     */
    public Map<String, List<PersonGenericRelateDataEntity>> getRelateDataEntities() {
        return relateDataEntities;
    }
}
