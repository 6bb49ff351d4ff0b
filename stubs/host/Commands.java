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
            case "event": { // event CLASS JSON: a business event (its source the JSON) reaches an event plug-in
                kd.bos.bec.api.IEventServicePlugin plugin = newInstance(words[1]);
                String source = line.trim().substring(line.trim().indexOf(words[1]) + words[1].length()).trim();
                Object result = plugin.handleEvent(new kd.bos.bec.model.KDBizEvent(null, source));
                console.print("event handled" + (result == null ? "" : ": " + result));
                return true;
            }
            case "import": { // import CLASS FILE: the import form starts the import plug-in, then the file's rows are imported
                kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
                p.setFormId("bos_importstart");
                FormView view = new FormView();
                view.init(p, null, new Model(Meta.typeOrNew("bos_importstart")), current);
                kd.bos.form.plugin.impt.BatchImportPlugin plugin = newInstance(words[1]);
                plugin.setContext(kd.bos.context.RequestContext.get(), new kd.bos.form.plugin.impt.ImportContext(view, words[2]), new java.util.ArrayList<>());
                console.opened(view);
                Host.loadDataFile(words[2]);
                view.log("imported " + words[2]);
                return true;
            }
            case "chat":
                ((kd.bos.mvc.list.ListView) current).chat();
                return true;
            case "filter": { // filter [EXPR]: the user sets (or clears) the list's filter panel
                kd.bos.list.ListFilterParameter fp = ((kd.bos.mvc.list.ListView) current).getListShowParameter().getListFilterParameter();
                fp.getQFilters().clear();
                if (words.length > 1) {
                    fp.getQFilters().add(kd.bos.orm.query.QFilter.of(line.trim().substring(6).trim()));
                }
                ((kd.bos.mvc.list.ListView) current).refresh();
                return true;
            }
            case "cache": // cache KEY VALUE: a value the page keeps in its page cache
                current.getPageCache().put(words[1], line.trim().substring(line.trim().indexOf(words[1]) + words[1].length()).trim());
                return true;
            case "pageid": // pageid NAME: the current page can be found under NAME (a page id passed on to child forms)
                Forms.alias(words[1], current);
                return true;
            case "pick": { // pick FIELD PK ...: the user picks rows in a base data field's lookup
                Object[] pks = new Object[words.length - 2];
                System.arraycopy(words, 2, pks, 0, pks.length);
                Forms.pick(current, words[1], pks);
                return true;
            }
            case "page": {
                if (words[1].matches("\\d+")) { // page START SIZE: the user turns to a page of the list
                    ((kd.bos.mvc.list.ListView) current).setPage(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                    return true;
                }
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
            case "esign":
                // the e-sign provider's side: esign app APPID SECRET [COMPANY ...] | esign auth IDENTITY | esign sign CONTRACTNO
                if ("app".equals(words[1])) {
                    esign.provider.ESignServer.addApp(words[2], words[3], java.util.Arrays.asList(words).subList(4, words.length));
                } else if ("auth".equals(words[1])) {
                    esign.provider.ESignServer.userAuth(words[2]);
                } else {
                    current.log("esign: " + esign.provider.ESignServer.userSign(words[2]));
                }
                return true;
            case "filterf7":
                // filterf7 GRID FIELD: open the lookup of a field of a filter grid
                ((kd.bos.form.control.FilterGrid) current.getControl(words[1])).f7(words[2]);
                return true;
            case "dblnode": {
                // dblnode TREE ID: double-click a tree node
                kd.bos.form.control.TreeView t = current.getControl(words[1]);
                kd.bos.entity.tree.TreeNode n = t.findNode(words[2]);
                kd.bos.form.control.events.TreeNodeEvent e = new kd.bos.form.control.events.TreeNodeEvent(t, n == null ? null : n.getParentid(), words[2]);
                for (kd.bos.form.control.events.TreeNodeClickListener l : new java.util.ArrayList<>(t.getTreeNodeClickListeners())) {
                    l.treeNodeDoubleClick(e);
                }
                return true;
            }
            case "fastsearch":
                // fastsearch FIELDS [TEXT]: the list's quick search, e.g. fastsearch number,name 姓名
                ((kd.bos.mvc.list.ListView) current).fastSearch(words[1], words.length > 2 ? words[2] : null);
                return true;
            case "task":
                console.print(Jobs.task(words));
                return true;
            case "upload":
                Jobs.upload(current, words.length > 2 ? words[1] : null, words[words.length - 1]);
                return true;
            case "sheets":
                console.print(Jobs.sheets(words[1]));
                return true;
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

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String cls) {
        try {
            return (T) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + cls, e);
        }
    }
}
