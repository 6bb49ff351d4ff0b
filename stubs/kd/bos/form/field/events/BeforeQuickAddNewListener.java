// Stand-in for the host platform.
package kd.bos.form.field.events;

public interface BeforeQuickAddNewListener {
    void beforeQuickAddNew(BeforeQuickAddNewEvent evt);
}
