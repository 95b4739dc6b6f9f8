/*
 * Stand-in for the platform: date helpers, by calendar day in the default time zone.
 */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class HRDateTimeUtils {

    /**
     * "d": days from start to end; "yyyy": complete years from start to end.
     */
    public static long dateDiff(String unit, Date start, Date end) {
        if ("yyyy".equals(unit)) {
            return Period.between(day(start), day(end)).getYears();
        }
        return ChronoUnit.DAYS.between(day(start), day(end));
    }

    /**
     * Whether the day of first is before the day of second.
     */
    public static boolean dayBefore(Date first, Date second) {
        return day(first).isBefore(day(second));
    }

    public static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static Date truncateDate(Date date) {
        return Date.from(day(date).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
