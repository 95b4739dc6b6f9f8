/*
 * Common query conditions of person data: the current version of a record, and the data
 * statuses that count as valid data.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import kd.bos.orm.query.QFilter;

public class QFilterUtil {

    /**
     * 当前版本
     */
    public static QFilter getCurrentQf() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    /**
     * 数据状态：1-生效中，2-已失效
     */
    public static QFilter getDataStatusFilter() {
        return new QFilter("datastatus", "in", new String[]{"1", "2"});
    }
}
