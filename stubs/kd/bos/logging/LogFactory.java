// Stand-in for the host platform: loggers (errors go to standard error)
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new host.Logger(cls.getSimpleName());
    }

    public static Log getLog(String name) {
        return new host.Logger(name);
    }
}
