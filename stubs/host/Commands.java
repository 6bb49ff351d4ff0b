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
            case "quickadd": {
                // quickadd FIELD: the user adds a new row from a base data field
                kd.bos.form.field.BasedataEdit edit = current.getControl(words[1]);
                kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
                p.setFormId(current.refEntityOf(words[1]));
                kd.bos.form.field.events.BeforeQuickAddNewEvent e = new kd.bos.form.field.events.BeforeQuickAddNewEvent(edit, p);
                edit.getBeforeQuickAddNewListeners().forEach(l -> l.beforeQuickAddNew(e));
                kd.bos.form.StyleCss css = p.getOpenStyle().getInlineStyleCss();
                current.log("quick add " + p.getFormId() + " params " + com.alibaba.fastjson.JSON.toJSONString(p.getCustomParams())
                        + (css == null ? "" : " size " + css.getWidth() + "x" + css.getHeight()));
                return true;
            }
            case "page": {
                // page GRID INDEX [ROWS]: the user turns a paged grid to a page (and page size)
                kd.bos.form.control.AbstractGrid grid = current.getControl(words[1]);
                if (words.length > 3) {
                    grid.setPageRows(Integer.parseInt(words[3]));
                }
                grid.bindPage(Integer.parseInt(words[2]));
                current.log("page " + current.flag(words[1], "page") + " of " + current.flag(words[1], "rowcount") + "\n"
                        + Console.rows(current.getModel().getEntryEntity(words[1])).replaceAll("\\n$", ""));
                return true;
            }
            case "closedrows": {
                // closedrows ACTION PK ...: a child list form returns its selected rows
                kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
                for (int i = 2; i < words.length; i++) {
                    rows.add(new kd.bos.entity.datamodel.ListSelectedRow(words[i]));
                }
                current.deliverClosed(new kd.bos.form.CloseCallBack((String) null, words[1]), rows);
                return true;
            }
            case "refresh":
                // refresh NODE: the host redraws a node of a tree list's tree
                ((kd.bos.mvc.list.ListView) current).getTreeListView().refreshTreeNode(words[1]);
                return true;
            default:
                return false;
        }
    }
}
