// Stand-in for the host platform: the context of binding data to a control
package kd.bos.form;

public class BindingContext {
    private final Object dataEntity;

    public BindingContext(Object dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object getDataEntity() {
        return dataEntity;
    }
}
