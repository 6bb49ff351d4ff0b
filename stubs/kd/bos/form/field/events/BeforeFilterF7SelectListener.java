// Stand-in for the host platform: hears that a filter grid's lookup is about to open
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent e);
}
