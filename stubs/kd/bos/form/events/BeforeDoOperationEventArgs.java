// Stand-in for the host platform: an operation is about to run
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.AbstractOperate;

public class BeforeDoOperationEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection selected) {
        super(source);
        this.listSelectedData = selected;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public String getOperateKey() {
        return getSource() instanceof AbstractOperate ? ((AbstractOperate) getSource()).getOperateKey() : null;
    }
}
