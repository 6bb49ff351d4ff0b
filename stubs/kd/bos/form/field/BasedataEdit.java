// Stand-in for the host platform: a base data (lookup) field editor; its listeners hear the lookup opening
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7 = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7 = new ArrayList<>();
    private final List<BeforeQuickAddNewListener> quickAdd = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) {
        if (!beforeF7.contains(l)) {
            beforeF7.add(l);
        }
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7;
    }

    public void addAfterF7SelectListener(AfterF7SelectListener l) {
        if (!afterF7.contains(l)) {
            afterF7.add(l);
        }
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7;
    }

    public void addBeforeQuickAddNewListener(BeforeQuickAddNewListener l) {
        quickAdd.add(l);
    }

    public List<BeforeQuickAddNewListener> getBeforeQuickAddNewListeners() {
        return quickAdd;
    }

    public void setQFilter(kd.bos.orm.query.QFilter filter) {
        ui().put("qfilter", filter);
    }
}
