/*
 * Plain holder of the operate type and the data entity of one generic person operation.
 */
package kd.hrmp.hrpi.common.generic.context;

import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;

public class PersonGenericContext<T> implements IPersonGenericContext<T> {

    private final PersonGenericOperateTypeEnums operateType;

    private final T personGenericEntity;

    public PersonGenericContext(PersonGenericOperateTypeEnums operateType, T personGenericEntity) {
        this.operateType = operateType;
        this.personGenericEntity = personGenericEntity;
    }

    @Override
    public PersonGenericOperateTypeEnums getOperateTypeEnums() {
        return operateType;
    }

    @Override
    public T getPersonGenericEntity() {
        return personGenericEntity;
    }
}
