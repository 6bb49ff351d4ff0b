// Stand-in for the host platform: calls a service by app, service and method name. The
// implementation class is looked up in the classpath resource services.properties
// ("APP.SERVICE=CLASS", one a line): the project's own services of app "hrcs", and the stand-ins of
// other apps' services.
package kd.hr.hbp.business.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class HRMServiceHelper {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... args) {
        return invoke(appId, serviceName, methodName, args);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return invoke(appId, serviceName, methodName, args);
    }

    private static synchronized Object service(String appId, String serviceName) {
        String key = appId + "." + serviceName;
        Object s = SERVICES.get(key);
        if (s == null) {
            Properties registry = new Properties();
            try (InputStream in = HRMServiceHelper.class.getClassLoader().getResourceAsStream("services.properties")) {
                if (in != null) {
                    registry.load(in);
                }
                String cls = registry.getProperty(key);
                if (cls == null) {
                    throw new IllegalStateException("no service " + key);
                }
                s = Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create service " + key, e);
            }
            SERVICES.put(key, s);
        }
        return s;
    }

    private static Object invoke(String appId, String serviceName, String methodName, Object[] args) {
        Object s = service(appId, serviceName);
        Object[] a = args == null ? new Object[0] : args;
        for (Method m : s.getClass().getMethods()) {
            if (m.getName().equals(methodName) && fits(m.getParameterTypes(), a)) {
                try {
                    return m.invoke(s, a);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " on service " + appId + "." + serviceName);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
            if (args[i] == null && types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        return t == long.class ? Long.class : t == int.class ? Integer.class : t == boolean.class ? Boolean.class
                : t == double.class ? Double.class : t == short.class ? Short.class : t == byte.class ? Byte.class
                : t == char.class ? Character.class : Float.class;
    }
}
