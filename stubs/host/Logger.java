// Stand-in for the host platform: the logger behind LogFactory; info only with -Dhost.log=true
package host;

import kd.bos.logging.Log;

public class Logger implements Log {
    private static final boolean VERBOSE = Boolean.getBoolean("host.log");
    private final String name;

    public Logger(String name) {
        this.name = name;
    }

    private void out(String level, String msg, Object... args) {
        StringBuilder b = new StringBuilder(msg == null ? "null" : msg);
        Throwable t = null;
        for (Object a : args == null ? new Object[0] : args) {
            int i = b.indexOf("{}");
            if (a instanceof Throwable) {
                t = (Throwable) a;
            }
            if (i >= 0) {
                b.replace(i, i + 2, String.valueOf(a));
            }
        }
        System.err.println("[" + level + "] " + name + ": " + b + (t == null ? "" : " (" + t + ")"));
    }

    @Override
    public void info(String msg) {
        if (VERBOSE) {
            out("info", msg);
        }
    }

    @Override
    public void info(String msg, Object... args) {
        if (VERBOSE) {
            out("info", msg, args);
        }
    }

    @Override
    public void warn(String msg) {
        out("warn", msg);
    }

    @Override
    public void warn(String msg, Object... args) {
        out("warn", msg, args);
    }

    @Override
    public void error(String msg) {
        out("error", msg);
    }

    @Override
    public void error(String msg, Object... args) {
        out("error", msg, args);
    }

    @Override
    public void error(Throwable e) {
        out("error", String.valueOf(e));
    }

    /**
     * Debug output is always dropped in this stub and isDebugEnabled is fixed at false, whereas a
     * real logger writes debug messages when configuration enables that level.
     */
    @Override
    public void debug(String msg) {
    }

    @Override
    public void debug(String msg, Object... args) {
    }

    @Override
    public boolean isDebugEnabled() {
        return false;
    }

    @Override
    public boolean isInfoEnabled() {
        return VERBOSE;
    }
}
