/*
 * Stand-in for the platform: HR base values.
 */
package kd.hr.hbp.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class HRBaseUtils {

    /**
     * The end date of an open-ended record, 2999-12-31.
     */
    public static Date getMaxEndDate() {
        return Date.from(LocalDate.of(2999, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
