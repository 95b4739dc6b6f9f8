/*
 * Date helpers that compare, parse, truncate and subtract java.util.Date values. Most comparisons
 * convert to a calendar day in the JVM default time zone, so two instants count as the same day
 * only if they share a local date there. Day and year differences come from elapsed milliseconds
 * and are truncated to one decimal. The Object-taking helpers accept Date, Timestamp or Long epoch
 * milliseconds through transCalender or getDate.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DateUtil {
    private static final Log LOGGER = LogFactory.getLog(DateUtil.class);

    public static boolean dayEquals(Date dateOne, Date dateTwo) {
        // Compares the yyyyMMdd text of both dates, so times of day are ignored and the default
        // zone decides the day.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        return fmt.format(dateOne).equals(fmt.format(dateTwo));
    }

    public static int dateCompareString(Date date, String dStr, String format) {
        // LocalDate.parse throws DateTimeParseException when dStr does not match format. The
        // result is negative, zero or positive, not only -1, 0 or 1.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
        LocalDate strDate = LocalDate.parse(dStr, formatter);
        LocalDate localDate = ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).toLocalDate();
        return localDate.compareTo(strDate);
    }

    public static Date getDateByString(String dateStr, String format) {
        SimpleDateFormat fmt = new SimpleDateFormat(format);
        // Parsing with a ParsePosition returns null on failure instead of throwing. Text after a
        // matched prefix is ignored.
        ParsePosition pos = new ParsePosition(0);
        return fmt.parse(dateStr, pos);
    }

    public static int compareDate(Date d1, Date d2) {
        LocalDate localDate1 = ZonedDateTime.ofInstant(d1.toInstant(), ZoneId.systemDefault()).toLocalDate();
        LocalDate localDate2 = ZonedDateTime.ofInstant(d2.toInstant(), ZoneId.systemDefault()).toLocalDate();
        return localDate1.compareTo(localDate2);
    }

    /**
     * 判断bDate是否为sDate的后一天.
     *
     * @param bDate 被对比日期
     * @param sDate 开始日期
     * @return boolean
     */
    public static boolean isNextDay(Date bDate, Date sDate) {
        LocalDate localDate1 = ZonedDateTime.ofInstant(bDate.toInstant(), ZoneId.systemDefault()).toLocalDate();
        LocalDate localDate2 = ZonedDateTime.ofInstant(sDate.toInstant(), ZoneId.systemDefault()).toLocalDate();
        // Adding one day handles month and year ends, so 31 Dec followed by 1 Jan returns true.
        return localDate2.plusDays(1).compareTo(localDate1) == 0;
    }


    public static Date dateWithoutTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Formatting to yyyy-MM-dd and parsing back drops the time, giving midnight of that
            // day in the default zone.
            return sdf.parse(sdf.format(date));
        } catch (ParseException ex) {
            LOGGER.error("parse date error", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    public static Date getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date getDate(Object o) {
        if (null == o) {
            return null;
        }
        if (o instanceof Long) {
            // A Long is read as epoch milliseconds. Any other non-null type throws KDBizException.
            return new Date((Long) o);
        }
        if (o instanceof Date) {
            return (Date) o;
        }
        throw new KDBizException("date format error");
    }

    public static BigDecimal calcDaysDiff(Date dateO, Date dateT) {
        // Null input or dateO earlier than dateT yields zero rather than a negative value, so
        // callers must pass the later date first.
        if (null == dateO || null == dateT || dateO.before(dateT)) {
            LOGGER.error("date calculate failed , we will return zero");
            return BigDecimal.ZERO;
        }
        BigDecimal res = BigDecimal.valueOf(dateO.getTime() - dateT.getTime());
        // Counts raw 24-hour periods truncated to one decimal, so 36 hours gives 1.5. Across a
        // daylight-saving change, a calendar day can count as 0.9 or 1.0.
        return res.divide(BigDecimal.valueOf(24 * 60 * 60 * 1000L),1,RoundingMode.DOWN);
    }

    public static BigDecimal calcYearsDiff(Date dateO, Date dateT) {
        BigDecimal res =  calcDaysDiff(dateO,dateT);
        // Truncation happens twice, once in days and once in years. For example, 400.9 days
        // becomes 400.9 / 365 = 1.098, which becomes 1.0.
        return res.divide(BigDecimal.valueOf(365),1,RoundingMode.DOWN);
    }

    /**
     * 两个时间是否在同一天
     */
    public static boolean isSameDay(Object dateOne, Object dateTwo) {
        Calendar cOne = transCalender(dateOne);
        Calendar cTwo = transCalender(dateTwo);
        // The calendars are compared field by field, so the time of day is ignored.
        return cOne.get(Calendar.YEAR) == cTwo.get(Calendar.YEAR)
            && cOne.get(Calendar.MONTH) == cTwo.get(Calendar.MONTH)
            && cOne.get(Calendar.DAY_OF_MONTH) == cTwo.get(Calendar.DAY_OF_MONTH);
    }

    public static Calendar transCalender(Object date) {
        Calendar cal = Calendar.getInstance();
        if (date instanceof Date) {
            cal.setTime((Date) date);
        } else if (date instanceof Timestamp) {
            cal.setTimeInMillis(((Timestamp) date).getTime());
        } else if (date instanceof Long) {
            cal.setTimeInMillis((long) date);
        } else {
            // An unsupported type is only logged. The returned calendar then keeps the current
            // time.
            LOGGER.error("transCalender error : input type error :" + date.getClass().getName());
        }
        return cal;
    }
}
