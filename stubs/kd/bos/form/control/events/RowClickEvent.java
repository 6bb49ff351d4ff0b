// Stand-in for the host platform: an entry row was clicked
package kd.bos.form.control.events;

public class RowClickEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
