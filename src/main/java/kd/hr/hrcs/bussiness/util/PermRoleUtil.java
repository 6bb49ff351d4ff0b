/*
 * Adds a number of months with Calendar in the default time zone; a negative count goes back, and
 * the day of month is clamped to the length of the target month.
 */
package kd.hr.hrcs.bussiness.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 角色工具
 */
public final class PermRoleUtil {

    private PermRoleUtil() {
    }

    public static Date dateIncreaseByMonth(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }
}
