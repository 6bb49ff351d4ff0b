// Stand-in for the host platform: a quick add from a lookup field
package kd.bos.form.field.events;

import kd.bos.form.FormShowParameter;

public class BeforeQuickAddNewEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final FormShowParameter showParameter;
    private boolean cancel;

    public BeforeQuickAddNewEvent(Object source, FormShowParameter showParameter) {
        super(source);
        this.showParameter = showParameter;
    }

    public FormShowParameter getShowParameter() {
        return showParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
