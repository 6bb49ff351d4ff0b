// Stand-in for the host platform: rows were chosen in a lookup
package kd.bos.form.field.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRowCollection selected;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection selected) {
        super(source);
        this.selected = selected;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return selected;
    }
}
