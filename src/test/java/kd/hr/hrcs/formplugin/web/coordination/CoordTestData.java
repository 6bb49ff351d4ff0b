package kd.hr.hrcs.formplugin.web.coordination;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mvc.form.FormView;

/** Loads examples/coordination.json on a fresh host. */
final class CoordTestData {
    private CoordTestData() {
    }

    static void load() {
        host.Host.reset();
        host.Host.loadDataFile("examples/coordination.json");
    }

    static Map<String, Object> params(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** The form the view showed last, opened as its child. */
    static FormView child(FormView parent) {
        return host.Forms.open(parent.lastShown(), parent);
    }
}
