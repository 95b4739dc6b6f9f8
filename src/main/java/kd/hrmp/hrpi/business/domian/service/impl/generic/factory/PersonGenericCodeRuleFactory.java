/*
 * Fills empty code fields of rows in the generic person save flow with numbers from the code rule
 * service, either only on the rows or also in the store. Nothing is numbered on validation runs.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.factory;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;

/**
 * @Description: 万能保存编码规则
 */
public class PersonGenericCodeRuleFactory {

    /**
     * The operate type of this context decides whether any numbering happens.
     */
    private final IPersonGenericContext<PersonGenericSaveEntity> personGenericContext;

    private final String entityNumber;

    private PersonGenericCodeRuleFactory(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext, String entityNumber) {
        this.personGenericContext = personGenericContext;
        this.entityNumber = entityNumber;
    }

    /**
     * Each call returns a new factory, so nothing is shared between callers.
     */
    public static PersonGenericCodeRuleFactory getInstance(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext, String entityNumber) {
        return new PersonGenericCodeRuleFactory(personGenericContext, entityNumber);
    }

    /**
     * 字段为空的行取编码并赋值
     *
     * @return the rows that got a number
     */
    public List<DynamicObject> getNumbersAndSet(String entityNumber, DynamicObjectCollection dyColl, String field) {
        // On validation nothing is numbered, and the empty result makes getNumbersAndUpdate return
        // without writing.
        if (PersonGenericOperateTypeEnums.VALIDATE == personGenericContext.getOperateTypeEnums()) {
            return List.of();
        }
        // The selected rows are the same objects as in dyColl, so the numbers set below land on
        // the caller's collection.
        List<DynamicObject> emptyDys = dyColl.stream().filter(dy -> HRStringUtils.isEmpty(dy.getString(field))).collect(Collectors.toList());
        if (emptyDys.isEmpty()) {
            return emptyDys;
        }
        // One request for all rows, then numbers are assigned by position. Example: if rows 2 and
        // 5 of five are empty, the first number goes to row 2 and the second to row 5; rows beyond
        // the count of returned numbers stay empty but are still returned.
        List<String> numbers = CodeRuleServiceHelper.getNumbers(entityNumber, emptyDys);
        for (int i = 0; i < numbers.size(); i++) {
            emptyDys.get(i).set(field, numbers.get(i));
        }
        return emptyDys;
    }

    /**
     * 字段为空的行取编码、赋值并更新到库
     */
    public void getNumbersAndUpdate(String entityNumber, DynamicObjectCollection dyColl, String field) {
        List<DynamicObject> numberedDys = this.getNumbersAndSet(entityNumber, dyColl, field);
        if (numberedDys.isEmpty()) {
            return;
        }
        // A type holding only id and the field, so the update writes just these two values.
        DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(entityNumber, Arrays.asList("id", field));
        DynamicObject[] updateDys = numberedDys.stream().map(dy -> {
            DynamicObject updateDy = (DynamicObject) subDataEntityType.createInstance();
            // Rows must already carry their stored id, since the update rows are matched by it.
            updateDy.set("id", dy.getLong("id"));
            updateDy.set(field, dy.get(field));
            return updateDy;
        }).toArray(DynamicObject[]::new);
        new HRBaseServiceHelper(entityNumber).update(updateDys);
    }
}
