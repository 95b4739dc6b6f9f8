/*
 * Context of one generic person operation: its operate type and the entity carrying its data.
 */
package kd.hrmp.hrpi.common.generic.context;

import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;

public interface IPersonGenericContext<T> {

    PersonGenericOperateTypeEnums getOperateTypeEnums();

    T getPersonGenericEntity();
}
