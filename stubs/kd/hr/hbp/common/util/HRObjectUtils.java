// Stand-in for the host platform: HR object helpers (a deep copy by serialisation).
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.SerializationUtils;

public class HRObjectUtils {
    public static Object clone(Object value) {
        return value instanceof java.io.Serializable ? SerializationUtils.clone((java.io.Serializable) value) : value;
    }
}
