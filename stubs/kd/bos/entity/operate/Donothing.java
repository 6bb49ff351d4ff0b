// Stand-in for the host platform: an operation that does nothing on the host (its plug-ins do the work)
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String key) {
        super(key, "donothing");
    }
}
