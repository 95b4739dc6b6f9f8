/*
 * Computes tenure-style figures as years with one decimal place, and ages in whole years, from
 * dates held on HR records. Each public method passes its inputs to one of two private
 * calculations. getDateDiff converts a start date into years up to an end date, or up to now, and
 * adds a manual adjustment. calculateAgeData takes the year difference from a birthday to now.
 * None of these methods use the two service helpers.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class BusinessDataUtil {

    private static final Log LOGGER = LogFactory.getLog(BusinessDataUtil.class);

    private static final HRBaseServiceHelper EMPENTREL_HELPER = new HRBaseServiceHelper("hrpi_empentrel");
    private static final HRBaseServiceHelper EMPLOYEE_HELPER = new HRBaseServiceHelper("hrpi_employee");

    /**
     * 工作年限
     */
    public static BigDecimal getWorkYear(Date joinWorkTime, BigDecimal adjustLength) {
        // Measures up to the current moment, so the same inputs can give a larger result on a
        // later day.
        return getDateDiff(joinWorkTime, adjustLength);
    }

    /**
     * 带截止日期的工作年限
     */
    public static BigDecimal getWorkYear(Date endDate, Date joinWorkTime, BigDecimal adjustLength) {
        return getDateDiff(endDate, joinWorkTime, adjustLength);
    }

    /**
     * 司龄
     */
    public static BigDecimal getComServiceLength(Date firstJoinComDate, BigDecimal adjustLength) {
        return getDateDiff(firstJoinComDate, adjustLength);
    }

    /**
     * 带截止日期的司龄
     */
    public static BigDecimal getComServiceLength(Date endDate, Date firstJoinComDate, BigDecimal adjustLength) {
        return getDateDiff(endDate, firstJoinComDate, adjustLength);
    }

    /**
     * 状态时长
     */
    public static BigDecimal getServiceLength(Date stateDate, BigDecimal adjustLength) {
        return getDateDiff(stateDate, adjustLength);
    }

    /**
     * 带截止日期的状态时长
     */
    public static BigDecimal getServiceLength(Date endDate, Date stateDate, BigDecimal adjustLength) {
        return getDateDiff(endDate, stateDate, adjustLength);
    }

    /**
     * 年龄
     */
    public static int getAge(Date birthday) {
        // A null birthday gives 0, not an error.
        return calculateAgeData(birthday);
    }

    /**
     * 按照 ((当前日期-开始日期)/365)+调整值
     */
    private static BigDecimal getDateDiff(Date startDate, BigDecimal adjustLength) {
        // Uses the time of the call as the end date, so repeated calls are not stable across days.
        return getDateDiff(new Date(), startDate, adjustLength);
    }

    /**
     * 按照 ((结束日期-开始日期)/365)+调整值
     */
    private static BigDecimal getDateDiff(Date endDate, Date startDate, BigDecimal adjustLength) {
        // A null start date contributes zero years, so the result is just the adjustment.
        BigDecimal diff = startDate == null ? BigDecimal.ZERO
                : BigDecimal.valueOf(HRDateTimeUtils.dateDiff("d", startDate, endDate));
        if (adjustLength == null) {
            adjustLength = BigDecimal.ZERO;
        }
        // The quotient is truncated to one decimal toward zero before the adjustment is added. For
        // example, 400 days gives 1.0958, which becomes 1.0, and an adjustment of 0.5 makes 1.5.
        // If the start date is after the end date, the quotient is negative and is truncated
        // toward zero, so -400 days gives -1.0.
        return adjustLength.add(diff.divide(new BigDecimal(365), 1, RoundingMode.DOWN));
    }

    /**
     * 计算年龄
     */
    private static int calculateAgeData(Date birthday) {
        if (birthday == null) {
            return 0;
        }
        // Math.toIntExact throws ArithmeticException if the long difference does not fit in an
        // int.
        return Math.toIntExact(HRDateTimeUtils.dateDiff("yyyy", birthday, new Date()));
    }

}
