// Stand-in for the host platform: calls a micro-service by app and service name. The class is named in
// the resource services.properties ("app.Service=class"), else it is host.svc.APP.SERVICE (other apps' stand-ins).
package kd.hr.hbp.business.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public class HRMServiceHelper {
    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        Properties names = new Properties();
        try (InputStream in = HRMServiceHelper.class.getClassLoader().getResourceAsStream("services.properties")) {
            if (in != null) {
                names.load(in);
            }
            Class<?> cls = Class.forName(names.getProperty(app + "." + service, "host.svc." + app + "." + service));
            Object target = cls.getDeclaredConstructor().newInstance();
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(target, args);
                }
            }
            throw new IllegalArgumentException("no method " + method + " on " + cls.getName());
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + app + "." + service, e);
        }
    }
}
