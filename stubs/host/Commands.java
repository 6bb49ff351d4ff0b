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
            default:
                break;
        }
        return false;
    }
}
