// Stand-in for the host platform: the list control of a list form; its bill form names the rows shown
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {
    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
        if (getView() != null && getView().getFormShowParameter() instanceof ListShowParameter) {
            ((ListShowParameter) getView().getFormShowParameter()).setBillFormId(billFormId);
        }
    }
}
