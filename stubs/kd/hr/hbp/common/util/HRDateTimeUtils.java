// Stand-in for the host platform: HR date helpers.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern == null ? "yyyy-MM-dd" : pattern).format(date);
    }

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd HH:mm:ss");
    }
}
