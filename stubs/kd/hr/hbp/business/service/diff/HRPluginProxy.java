// Stand-in for the host platform: the HR framework's proxy of extension plug-ins registered for a
// scene; the host registers none, so calls return no results
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    public HRPluginProxy(Object owner, Class<T> type, String scene, Object params) {
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> out = new ArrayList<>();
        for (T p : plugins) {
            out.add(call.apply(p));
        }
        return out;
    }
}
