/*
 * Partial update rows of one related entity, produced by a save rule: rows matched in the
 * in-memory history data and rows matched in the database.
 */
package kd.hrmp.hrpi.common.generic.entity;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;

public class PersonGenericRelateDataEntity {

    private final String entityNumber;

    private DynamicObjectCollection relateHisDyMap = new DynamicObjectCollection();

    private DynamicObjectCollection relateDbDyMap = new DynamicObjectCollection();

    public PersonGenericRelateDataEntity(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * 无任何更新数据
     */
    public boolean isEmpty() {
        return CollectionUtils.isEmpty(relateHisDyMap) && CollectionUtils.isEmpty(relateDbDyMap);
    }

    public DynamicObjectCollection getRelateHisDyMap() {
        return relateHisDyMap;
    }

    public void setRelateHisDyMap(DynamicObjectCollection relateHisDyMap) {
        this.relateHisDyMap = relateHisDyMap;
    }

    public DynamicObjectCollection getRelateDbDyMap() {
        return relateDbDyMap;
    }

    public void setRelateDbDyMap(DynamicObjectCollection relateDbDyMap) {
        this.relateDbDyMap = relateDbDyMap;
    }
}
