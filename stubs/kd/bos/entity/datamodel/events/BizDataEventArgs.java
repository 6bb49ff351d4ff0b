// Stand-in for the host platform: a new data entity may be handed in
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private Object dataEntity;

    public BizDataEventArgs(Object source) {
        super(source);
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }
}
