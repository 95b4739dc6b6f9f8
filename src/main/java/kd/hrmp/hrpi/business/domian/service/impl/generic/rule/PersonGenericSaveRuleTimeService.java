/*
 * Base of the per-entity save rules in the generic person save flow. execute runs the init and
 * custom rules, saves the rows (not on validation), writes the related updates registered for the
 * entity into the store, each row of this entity first merged with its stored row, and runs the
 * after rule. Also builds the partial rows that copy a related value onto rows, from the history
 * rows first and the database for the rest, and gives the default merge of redundancy fields.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRelateDataEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

/**
 * @Description: 万能保存规则模板
 */
public abstract class PersonGenericSaveRuleTimeService {

    /**
     * 执行保存规则：初始化 -> 自定义 -> 保存 -> 关联更新 -> 后置
     */
    public void execute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // Init and custom rules run before the save, so they can still change the rows that get
        // saved.
        this.initRuleExecute(entityNumber, dyColl, personGenericContext);
        this.customRuleExecute(entityNumber, dyColl, personGenericContext);
        // On validation the rows are not saved, but the related updates and the after rule below
        // still run.
        if (PersonGenericOperateTypeEnums.VALIDATE != personGenericContext.getOperateTypeEnums()) {
            new HRBaseServiceHelper(entityNumber).save(dyColl);
        }
        // 关联实体更新：历史数据与数据库数据都写入存储
        List<PersonGenericRelateDataEntity> relateDataEntities = personGenericContext.getPersonGenericEntity().getRelateDataEntities().get(entityNumber);
        // When nothing is registered for this entity, the related-update step is skipped.
        if (!CollectionUtils.isEmpty(relateDataEntities)) {
            for (PersonGenericRelateDataEntity relateDataEntity : relateDataEntities) {
                HRBaseServiceHelper relateHelper = new HRBaseServiceHelper(relateDataEntity.getEntityNumber());
                // Rows built from history are written before rows built from the database.
                for (DynamicObjectCollection updateDys : Arrays.asList(relateDataEntity.getRelateHisDyMap(), relateDataEntity.getRelateDbDyMap())) {
                    // The stored rows are loaded only when the related entity is the one being
                    // saved.
                    if (entityNumber.equals(relateDataEntity.getEntityNumber())) {
                        // 合并库中旧值，防脏
                        for (DynamicObject updateDy : updateDys) {
                            // One load per update row; rows with no stored match are left as
                            // built.
                            DynamicObject storedDy = relateHelper.loadDynamicObject(new QFilter("id", "=", updateDy.getLong("id")).toArray());
                            if (storedDy != null) {
                                this.mergeRelateDataField(storedDy, updateDy, Collections.emptySet());
                            }
                        }
                    }
                    // The rows hold only id and the redundancy field, so only that field is
                    // written.
                    relateHelper.update(updateDys.toArray(new DynamicObject[0]));
                }
            }
        }
        // The after rule runs last, after the related updates are written.
        this.afterRuleExecute(entityNumber, dyColl, personGenericContext);
    }

    /**
     * 初始化规则，默认无
     */
    public void initRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
    }

    /**
     * 自定义规则，默认无
     */
    protected void customRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
    }

    /**
     * 保存后规则，默认无
     */
    protected void afterRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
    }

    /**
     * 构造冗余字段更新数据
     *
     * @param relateMap       关联字段id -> 冗余字段值
     * @param redundancyField 需要更新的冗余字段
     * @param relateField     关联字段
     * @param type            1-先用历史数据，其余查库；其他-全部查库
     */
    public PersonGenericRelateDataEntity buildRelateDataEntity(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext, String entityNumber, Map<Long, Object> relateMap, String redundancyField, String relateField, String type) {
        // The result is keyed to entityNumber, the entity whose rows will be updated.
        PersonGenericRelateDataEntity relateDataEntity = new PersonGenericRelateDataEntity(entityNumber);
        // A copy of the keys, so removing ids below leaves relateMap unchanged.
        Set<Long> dbRelateIds = new HashSet<>(relateMap.keySet());
        // Only "1" reads history rows; any other value, null included, sends all ids to the
        // database.
        if ("1".equals(type)) {
            DynamicObjectCollection hisDyns = personGenericContext.getPersonGenericEntity().getHisDyns(entityNumber);
            if (!CollectionUtils.isEmpty(hisDyns)) {
                relateDataEntity.setRelateHisDyMap(this.updateRelateRuleExecute(entityNumber, relateMap, hisDyns, redundancyField, relateField));
                // Every related id found in a history row is taken out of the database query.
                // Example: keys 10 and 11 with a history row for 10 leave only 11 to query.
                hisDyns.forEach(dy -> dbRelateIds.remove(HRPIDynamicObjectUtil.getBasicDataValue(dy, relateField)));
            }
        }
        // When history covered every id, no query runs and no database rows are set.
        if (!dbRelateIds.isEmpty()) {
            QFilter qFilter = new QFilter(relateField, "in", dbRelateIds);
            // Reads only id, the related field and the redundancy field.
            DynamicObjectCollection dbDyns = new HRBaseServiceHelper(entityNumber).queryOriginalCollection(String.format("id,%s,%s", relateField, redundancyField), qFilter.toArray());
            relateDataEntity.setRelateDbDyMap(this.updateRelateRuleExecute(entityNumber, relateMap, dbDyns, redundancyField, relateField));
        }
        return relateDataEntity;
    }

    /**
     * 构造冗余字段更新数据：关联字段id在personRelateMap中的行，生成只含id与冗余字段的行
     */
    protected DynamicObjectCollection updateRelateRuleExecute(String entityNumber, Map<Long, Object> personRelateMap, DynamicObjectCollection dyCollData, String redundancyField, String relateField) {
        DynamicObjectCollection updateDyColl = new DynamicObjectCollection();
        // A type holding only id and the redundancy field, shared by every row built here.
        DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(entityNumber, Arrays.asList("id", redundancyField));
        for (DynamicObject dy : dyCollData) {
            // The id of the reference held in relateField.
            long relateId = HRPIDynamicObjectUtil.getBasicDataValue(dy, relateField);
            // Rows whose related id is not in the map get no update row.
            if (!personRelateMap.containsKey(relateId)) {
                continue;
            }
            DynamicObject updateRelateDy = (DynamicObject) subDataEntityType.createInstance();
            updateRelateDy.set("id", dy.getLong("id"));
            // Rows pointing to the same related id all get the same value.
            updateRelateDy.set(redundancyField, personRelateMap.get(relateId));
            updateDyColl.add(updateRelateDy);
        }
        return updateDyColl;
    }

    /**
     * 合并冗余字段：把关联数据的冗余字段值复制到目标数据
     */
    public void mergeRelateDataField(DynamicObject relateData, DynamicObject targetData, Set<String> redundancyFields) {
        // Properties of the source row, checked per field before copying.
        DataEntityPropertyCollection properties = relateData.getDynamicObjectType().getProperties();
        for (String field : redundancyFields) {
            this.mergeRelateDataValue(relateData, targetData, properties, field);
        }
    }

    /**
     * 关联数据与目标数据都有该属性时复制字段值
     */
    protected void mergeRelateDataValue(DynamicObject relateData, DynamicObject targetData, DataEntityPropertyCollection properties, String field) {
        // The value is copied only when both types declare the field; otherwise that field is
        // skipped.
        if (properties.containsKey(field) && targetData.getDynamicObjectType().getProperties().containsKey(field)) {
            targetData.set(field, relateData.get(field));
        }
    }

    /**
     * 单据编号字段：有number属性时返回number
     */
    protected String getEntityBillNoField(DynamicObject dy) {
        // Null when the type has no number property.
        return dy.getDynamicObjectType().getProperty("number") != null ? "number" : null;
    }
}
