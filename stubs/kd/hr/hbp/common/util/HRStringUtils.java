// Stand-in for the host platform: string helpers of the HR framework
package kd.hr.hbp.common.util;

public class HRStringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(Object s) {
        return s == null || s.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object s) {
        return !isEmpty(s);
    }

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    public static String getEmptyString() {
        return "";
    }
}
