/*
 * Fixed values of person data.
 */
package kd.hrmp.hrpi.common;

public interface HRPIValueConstants {

    /**
     * 变动类型：初始化
     */
    Long ACTION_TYPE_INIT = 1010L;

    /**
     * 组织团队分类：行政组织
     */
    Long OTCLASSIFY_1010 = 1010L;
}
