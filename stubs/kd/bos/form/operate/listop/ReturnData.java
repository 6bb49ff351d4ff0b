// Stand-in for the host platform: the operation of a lookup list that returns the selection
package kd.bos.form.operate.listop;

import kd.bos.form.operate.FormOperate;

public class ReturnData extends FormOperate {
    public ReturnData(String key) {
        super(key, "returndata");
    }
}
