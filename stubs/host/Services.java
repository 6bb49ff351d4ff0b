// Stand-in for the host platform: services called by app and name (HRMServiceHelper.invokeHRMPService and
// the like). The host looks the implementation up in the resource files "services.properties" on the class
// path, one "APP.SERVICE=CLASS" a line: the project registers its own services (app hrcs) in
// src/main/resources/services.properties; stand-ins of other apps' services register there the same way.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public final class Services {
    private static Properties registry;

    private Services() {
    }

    private static synchronized Properties registry() {
        if (registry == null) {
            registry = new Properties();
            try {
                Enumeration<URL> files = Services.class.getClassLoader().getResources("services.properties");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        registry.load(in);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return registry;
    }

    /** Calls the method of the service registered for the app, with the arguments given. */
    public static Object invoke(String app, String service, String method, Object... args) {
        String cls = registry().getProperty(app + "." + service);
        if (cls == null) {
            throw new IllegalStateException("no service " + service + " of app " + app);
        }
        Object[] a = args == null ? new Object[0] : args;
        try {
            Class<?> type = Class.forName(cls);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == a.length && fits(m.getParameterTypes(), a)) {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), a);
                }
            }
            throw new IllegalStateException("no method " + method + " of service " + service);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        return t == long.class ? Long.class : t == int.class ? Integer.class : t == boolean.class ? Boolean.class
                : t == double.class ? Double.class : Object.class;
    }
}
