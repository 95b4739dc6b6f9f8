/*
 * Tests the date and service-length helpers with fixed dates built at local midnight, along with
 * edge cases: reversed or null dates, times of day, text that does not parse, and values of the
 * wrong type.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.Test;

import kd.bos.exception.KDBizException;

public class UtilsTest {

    private static Date day(int year, int month, int day) {
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    public void businessDataLengthsAreDaysOver365TruncatedPlusAdjustment() {
        Date start = day(2020, 1, 1);
        // 2020 is a leap year: 366 days to 2021-01-01, plus 34 to February 4, gives 400.
        Date end = day(2021, 2, 4); // 400 days
        // 400 / 365 ≈ 1.09, cut to one decimal gives 1.0; adding the 0.5 adjustment gives 1.5.
        assertEquals(new BigDecimal("1.5"), BusinessDataUtil.getWorkYear(end, start, new BigDecimal("0.5")));
        assertEquals(new BigDecimal("1.0"), BusinessDataUtil.getComServiceLength(end, start, null));
        // With the arguments swapped the length comes out negative, -1.0, and is not clamped at
        // zero.
        assertEquals(new BigDecimal("-1.0"), BusinessDataUtil.getServiceLength(start, end, BigDecimal.ZERO));
        // With no start date, the expected result is just the adjustment, 2.0.
        assertEquals(new BigDecimal("2.0"), BusinessDataUtil.getServiceLength(end, null, new BigDecimal("2")));
        // The 30th birthday is still one day away, so the age is 29.
        LocalDate birth = LocalDate.now().minusYears(30).plusDays(1);
        assertEquals(29, BusinessDataUtil.getAge(Date.from(birth.atStartOfDay(ZoneId.systemDefault()).toInstant())));
        assertEquals(0, BusinessDataUtil.getAge(null));
    }

    @Test
    public void dateHelpersCompareByDay() {
        // One hour past midnight; the day helpers below ignore the time of day.
        Date morning = new Date(day(2024, 12, 31).getTime() + 3600_000L);
        assertTrue(DateUtil.dayEquals(morning, day(2024, 12, 31)));
        assertTrue(DateUtil.isSameDay(morning, day(2024, 12, 31).getTime()));
        assertTrue(DateUtil.isNextDay(day(2025, 1, 1), morning));
        assertEquals(0, DateUtil.compareDate(morning, day(2024, 12, 31)));
        // The string is parsed with the pattern and the date compares earlier, so the result is
        // negative.
        assertTrue(DateUtil.dateCompareString(morning, "2025-01-01", "yyyy-MM-dd") < 0);
        assertEquals(day(2024, 12, 31), DateUtil.dateWithoutTime(morning));
        // Trailing text after a parsable prefix is ignored, while fully unparsable text gives
        // null.
        assertEquals(day(2024, 3, 5), DateUtil.getDateByString("2024-03-05xyz", "yyyy-MM-dd"));
        assertNull(DateUtil.getDateByString("bad", "yyyy-MM-dd"));
        // 36 hours after epoch minus epoch is 36 / 24 = 1.5 days; the first argument is the later
        // date.
        assertEquals(new BigDecimal("1.5"), DateUtil.calcDaysDiff(new Date(36 * 3600_000L), new Date(0L)));
        // Same 400-day span as above: 400 / 365 cut to one decimal gives 1.0.
        assertEquals(new BigDecimal("1.0"), DateUtil.calcYearsDiff(day(2021, 2, 4), day(2020, 1, 1)));
    }

    @Test
    public void dateHelpersRejectOrZeroBadInput() {
        // An end date before the start, or a null date, gives zero rather than a negative value or
        // an exception.
        assertEquals(BigDecimal.ZERO, DateUtil.calcDaysDiff(new Date(0L), new Date(1000L)));
        assertEquals(BigDecimal.ZERO, DateUtil.calcDaysDiff(null, new Date()));
        // getDate accepts a Long as epoch milliseconds and maps null to null; a String is rejected
        // with a KDBizException.
        assertEquals(new Date(5L), DateUtil.getDate(5L));
        assertNull(DateUtil.getDate(null));
        try {
            DateUtil.getDate("2024-01-01");
            throw new AssertionError("expected KDBizException");
        } catch (KDBizException expected) {
            assertEquals("date format error", expected.getMessage());
        }
        // Two calendar days apart is not "next day".
        assertFalse(DateUtil.isNextDay(day(2025, 1, 2), day(2024, 12, 31)));
    }
}
