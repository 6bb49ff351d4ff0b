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
                break;
        }
        return false;
    }
}
