// Stand-in for the host platform: the application group of the running instance
package kd.bos.instance;

public class AppGroup {
    /** Whether a gray upgrade runs: the console's "param bos grayupgrade true". */
    public static boolean isGrayUpgrade() {
        return Boolean.parseBoolean(String.valueOf(host.Params.of("bos", 0L).get("grayupgrade")));
    }
}
