// Stand-in for the host platform: calls an extension point on the default plug-in (no extensions are deployed)
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private final T defaultPlugin;

    public HRPluginProxy(T defaultPlugin, Class<T> type, String extPointKey, Object filter) {
        this.defaultPlugin = defaultPlugin;
    }

    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (defaultPlugin != null) {
            results.add(call.apply(defaultPlugin));
        }
        return results;
    }
}
