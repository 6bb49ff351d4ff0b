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
            case "page": // page START SIZE: the user turns to a page of the list
                ((kd.bos.mvc.list.ListView) current).setPage(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                return true;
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
