// Stand-in for the host platform: converts a value to a type
package kd.bos.dataentity.entity;

public class ObjectConverter {
    public static Object convert(Object value, Class<?> type, boolean nullable) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == Long.class) {
            return Long.valueOf(value.toString().trim());
        }
        if (type == Integer.class) {
            return Integer.valueOf(value.toString().trim());
        }
        throw new IllegalArgumentException("cannot convert " + value + " to " + type.getSimpleName());
    }
}
