/*
 * Stand-in for the platform: null-safe object helpers; an empty string counts as empty.
 */
package kd.hr.hbp.common.util;

public class HRObjectUtils {

    public static boolean isEmpty(Object value) {
        return value == null || "".equals(value);
    }
}
