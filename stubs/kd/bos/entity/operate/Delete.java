// Stand-in for the host platform: the delete operation
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {
    public Delete(String key) {
        super(key, "delete");
    }
}
