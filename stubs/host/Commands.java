// Stand-in for the host platform: console commands that start host jobs (scheduled tasks, business
// events, imports); areas add theirs here.
package host;

import kd.bos.mvc.form.FormView;

final class Commands {
    private Commands() {
    }

    /** Runs a command the console does not know itself; false when nothing knows it. */
    static boolean run(Console console, FormView current, String[] words, String line) {
        switch (words[0]) {
            case "tab": {
                // tab TAB KEY: the user selects a tab page
                kd.bos.form.control.Tab tab = current.getControl(words[1]);
                kd.bos.form.control.events.TabSelectEvent e = new kd.bos.form.control.events.TabSelectEvent(tab, words[2]);
                new java.util.ArrayList<>(tab.getTabSelectListeners()).forEach(l -> l.tabSelected(e));
                return true;
            }
            case "link": {
                // link ENTRY FIELD ROW: the user clicks a hyperlink cell of an entry grid
                kd.bos.form.control.EntryGrid grid = current.getControl(words[1]);
                kd.bos.form.events.HyperLinkClickEvent e = new kd.bos.form.events.HyperLinkClickEvent(grid, words[2], Integer.parseInt(words[3]));
                new java.util.ArrayList<>(grid.getHyperClickListeners()).forEach(l -> l.hyperLinkClick(e));
                return true;
            }
            case "filter": {
                // filter FIELD TEXT: the user types into the list's quick search on a field
                kd.bos.mvc.list.ListView list = (kd.bos.mvc.list.ListView) current;
                list.getListShowParameter().getListFilterParameter().getQFilters().add(new kd.bos.orm.query.QFilter(words[1], "ftlike", words[2]));
                list.refresh();
                return true;
            }
            case "rule": {
                // rule CONTROL JSON: the user edits the rule of a rule engine control
                kd.bos.ext.hr.ruleengine.controls.RuleControl rc = current.getControl(words[1]);
                rc.setValueAndUpdateControl(line.trim().substring(line.trim().indexOf(words[1]) + words[1].length()).trim());
                return true;
            }
            case "custom": {
                // custom CONTROL EVENT [ARGS]: a control of the form raises a custom event
                kd.bos.form.events.CustomEventArgs e = new kd.bos.form.events.CustomEventArgs(current.getControl(words[1]), words[1], words[2],
                        words.length > 3 ? line.substring(line.indexOf(words[3], line.indexOf(words[2]) + words[2].length())) : null);
                current.fire(p -> p.customEvent(e));
                return true;
            }
            case "value": {
                // value CONTROL TEXT: the user enters a value into a custom control (rule-engine controls)
                Object c = current.getControl(words[1]);
                try {
                    c.getClass().getMethod("setValueAndUpdateControl", String.class).invoke(c, line.substring(line.indexOf(words[1]) + words[1].length()).trim());
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalArgumentException("control " + words[1] + " takes no value", ex);
                }
                return true;
            }
            default:
                return false;
        }
    }
}
