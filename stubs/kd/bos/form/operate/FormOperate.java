// Stand-in for the host platform: an operation of a form
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate() {
    }

    public FormOperate(String key, String type) {
        setOperateKey(key);
        setOperateType(type);
    }
}
