// Stand-in for the host platform: a list row was clicked
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRowCollection rows;

    public ListRowClickEvent(Object source, ListSelectedRowCollection rows) {
        super(source);
        this.rows = rows;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return rows;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }
}
