// Stand-in for the host platform: object helpers
package kd.bos.dataentity.utils;

public class ObjectUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
