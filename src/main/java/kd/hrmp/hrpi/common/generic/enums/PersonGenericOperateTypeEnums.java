/*
 * Operate types of the generic person save flow: a validation run that writes nothing, or a save.
 */
package kd.hrmp.hrpi.common.generic.enums;

public enum PersonGenericOperateTypeEnums {
    /**
     * 校验
     */
    VALIDATE,
    /**
     * 保存
     */
    SAVE
}
