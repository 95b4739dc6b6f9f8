/*
 * Reading helpers for person data rows.
 */
package kd.hrmp.hrpi.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads a reference field as a long id: a referenced object gives its primary key, a number is
 * taken as it is, and a missing property, a null or any other value type gives 0.
 */
public class HRPIDynamicObjectUtil {

    /**
     * 获取基础资料id：引用对象取主键，数值直接取值，为空或无此属性返回0
     */
    public static long getBasicDataValue(DynamicObject dy, String field) {
        Object value = dy.getDynamicObjectType().getProperties().containsKey(field) ? dy.get(field) : null;
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
